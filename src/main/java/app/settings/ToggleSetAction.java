package app.settings;

import app.member.MemberRepository;
import app.plugin.PluginManager;
import core.Unit;
import coroutines.CoroutineScope;
import functions.Callback;
import runtime.MutableState2;

/**
 * Lambda: hands both states to observeState; mode 0 raises the first state beforehand.
 */
public final class ToggleSetAction implements Callback {
    public final MutableState2 stateA;
    public final CoroutineScope scope;
    public final int mode;
    public final MemberRepository settings;
    public final PluginManager repository;
    public final MutableState2 stateB;

    public ToggleSetAction(
            MutableState2 stateA,
            MutableState2 stateB,
            PluginManager repository,
            CoroutineScope scope,
            MemberRepository settings
    ) {
        // This constructor always yields mode 0, which raises stateA before observing.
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
            MutableState2 stateA,
            MutableState2 stateB,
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
                // stateA is already true when observeState runs.
                stateA.setValue(Boolean.TRUE);
                // Mode 0 passes stateB first and stateA second, the reverse of the other modes.
                // Keep the order if the constructors change.
                CompanionComposablesKt.observeState(
                        stateB,
                        stateA,
                        repository,
                        scope, settings
                );
                return Unit.INSTANCE;
            }
            case 1: {
                CompanionComposablesKt.observeState(
                        stateA,
                        stateB,
                        repository,
                        scope, settings
                );
                return Unit.INSTANCE;
            }
            // Any mode other than 0 or 1 behaves exactly like mode 1.
            default:
                CompanionComposablesKt.observeState(
                        stateA,
                        stateB,
                        repository,
                        scope, settings
                );
                return Unit.INSTANCE;
        }
    }
}
