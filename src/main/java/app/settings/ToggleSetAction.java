/*
 * Action that calls loadMember with the two states, the plugin manager, the scope and the member
 * repository. Mode 0, which the five-argument constructor always selects, first sets stateA to
 * true and passes the states as stateB, stateA. Every other mode passes them as stateA, stateB and
 * writes nothing first. Each field therefore fills a different loadMember parameter in mode 0 than
 * in the other modes.
 */
package app.settings;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

import app.member.MemberRepository;
import app.plugin.PluginManager;

/**
 * Lambda: hands both states to observeState; mode 0 raises the first state beforehand.
 */
public final class ToggleSetAction implements Function0 {
    public final MutableState stateA;
    public final CoroutineScope scope;
    public final int mode;
    public final MemberRepository settings;
    public final PluginManager repository;
    public final MutableState stateB;

    public ToggleSetAction(
            MutableState stateA,
            MutableState stateB,
            PluginManager repository,
            CoroutineScope scope,
            MemberRepository settings
    ) {
        // Mode 0 is fixed here, while the six-argument constructor takes the mode from the caller.
        this.mode = 0;
        this.stateA = stateA;
        this.scope = scope;
        this.settings = settings;
        this.repository = repository;
        this.stateB = stateB;
    }

    public ToggleSetAction(
            CoroutineScope scope,
            MemberRepository settings,
            PluginManager repository,
            MutableState stateA,
            MutableState stateB,
            int mode
    ) {
        this.mode = mode;
        this.scope = scope;
        this.settings = settings;
        this.repository = repository;
        this.stateA = stateA;
        this.stateB = stateB;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                // stateA is set before loadMember runs, so loadMember already finds true in its
                // second state argument.
                stateA.setValue(Boolean.TRUE);
                CompanionComposablesKt.loadMember(
                        stateB,
                        stateA,
                        repository,
                        scope, settings
                );
                return Unit.INSTANCE;
            }
            case 1: {
                // Mode 1 and the default make the same call, and neither writes a state
                // beforehand.
                CompanionComposablesKt.loadMember(
                        stateA,
                        stateB,
                        repository,
                        scope, settings
                );
                return Unit.INSTANCE;
            }
            default:
                CompanionComposablesKt.loadMember(
                        stateA,
                        stateB,
                        repository,
                        scope, settings
                );
                return Unit.INSTANCE;
        }
    }
}
