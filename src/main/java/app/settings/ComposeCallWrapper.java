/*
 * Composable lambda that re-invokes one of two screens with the profile, member repository and
 * three callbacks it captured. Modes 0 and 1 both draw RechargePage, and every other mode draws
 * MembershipContent. The composer comes from the first argument, and the second is not read.
 */
package app.settings;

import app.member.MemberRepository;
import app.member.MemberState;
import core.Unit;
import functions.Callback;
import functions.Function2;
import kotlin.jvm.functions.Function1;
import runtime.BitMaskUtils;
import runtime.Composer;

/**
 * Lambda: Handles invocations of settings composables.
 */
public final class ComposeCallWrapper implements Function2 {
    public final MemberState profile;
    public final int mode;
    public final MemberRepository settings;
    public final Callback onDone;
    public final Callback onCancel;
    public final Function1 onError;
    public final int flags;

    public ComposeCallWrapper(
            MemberState profile,
            MemberRepository settings,
            Callback onDone,
            Callback onCancel,
            Function1 onError,
            int flags,
            int mode
    ) {
        this.mode = mode;
        this.profile = profile;
        this.settings = settings;
        this.onDone = onDone;
        this.onCancel = onCancel;
        this.onError = onError;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // For example, mode 2 reaches the default branch and shows MembershipContent rather than
        // RechargePage.
        switch (mode) {
            case 0:
            case 1: {
                // The flags have their lowest bit forced on before
                // BitMaskUtils.updateChangedFlags. For example, flags 2 are passed as
                // updateChangedFlags(3), and the branch below does the same.
                CompanionComposablesKt.RechargePage(
                        profile,
                        settings,
                        onDone,
                        onCancel,
                        onError,
                        (Composer) obj,
                        BitMaskUtils.updateChangedFlags(flags | 1)
                );
                return Unit.INSTANCE;
            }
            default: {
                CompanionComposablesKt.MembershipContent(
                        profile,
                        settings,
                        onDone,
                        onCancel,
                        onError,
                        (Composer) obj,
                        BitMaskUtils.updateChangedFlags(flags | 1)
                );
                return Unit.INSTANCE;
            }
        }
    }
}
