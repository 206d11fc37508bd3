/*
 * Composable lambda that calls RewardScreen again with the plugin manager, member state, member
 * repository and two callbacks it holds. Both branches in invoke pass the same arguments, so mode
 * does not change the outcome. Only the first argument, the composer, is read.
 */
package app.settings;

import app.member.MemberRepository;
import app.member.MemberState;
import app.plugin.PluginManager;
import core.Unit;
import functions.Callback;
import functions.Function2;
import kotlin.jvm.functions.Function1;
import runtime.BitMaskUtils;
import runtime.Composer;

/**
 * Lambda: re-invokes RewardScreen with the captured arguments.
 */
public final class ComposeRetryWrapper implements Function2 {
    public final int mode;
    public final PluginManager repository;
    public final MemberState profile;
    public final MemberRepository settings;
    public final Callback onDone;
    public final Function1 onError;
    public final int flags;

    public ComposeRetryWrapper(
            PluginManager repository,
            MemberState profile,
            MemberRepository settings,
            Callback onDone,
            Function1 onError,
            int flags,
            int mode
    ) {
        this.mode = mode;
        this.repository = repository;
        this.profile = profile;
        this.settings = settings;
        this.onDone = onDone;
        this.onError = onError;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Mode 0 and every other value lead to the same RewardScreen call below.
        switch (mode) {
            case 0: {
                // The lowest bit of flags is set before BitMaskUtils.updateChangedFlags. For
                // example, flags 6 are passed as updateChangedFlags(7), and the default branch
                // does the same.
                CompanionComposablesKt.RewardScreen(
                        repository,
                        profile,
                        settings,
                        onDone,
                        onError,
                        (Composer) obj,
                        BitMaskUtils.updateChangedFlags(flags | 1)
                );
                return Unit.INSTANCE;
            }
            default: {
                CompanionComposablesKt.RewardScreen(
                        repository,
                        profile,
                        settings,
                        onDone,
                        onError,
                        (Composer) obj,
                        BitMaskUtils.updateChangedFlags(flags | 1)
                );
                return Unit.INSTANCE;
            }
        }
    }
}
