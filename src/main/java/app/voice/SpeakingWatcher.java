/*
 * One-shot coroutine body that sets busy to false when the agent state is busy or its orb phase is
 * Speaking. It has no suspension point, so each launch finishes in a single pass; create builds a
 * new instance with the same two holders for each run.
 */
package app.voice;

import K.Z0_2;
import K.d0_2;

import java.util.List;

import app.agent.AgentState;
import app.assistant.AssistantPhase;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class SpeakingWatcher extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final Z0_2 stateRef;
    public final d0_2 busy;

    public SpeakingWatcher(d0_2 stateRef, d0_2 busy, Continuation continuation) {
        super(2, continuation);
        this.stateRef = stateRef;
        this.busy = busy;
    }

    @Override
    public final Continuation create(Object obj, Continuation<?> continuation) {
        return new SpeakingWatcher((d0_2) this.stateRef, this.busy, continuation);
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        return ((SpeakingWatcher) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        T2.C_2.a0(obj);
        List items = VoiceScreenKt.items;
        Z0_2 state = this.stateRef;
        // stateRef must hold a non-null AgentState, and it is read twice. For example, busy true
        // with any phase clears the flag, busy false with Speaking also clears it, and only busy
        // false with another phase leaves it unchanged.
        if (((AgentState) state.getValue()).busy || ((AgentState) state.getValue()).orbStatus == AssistantPhase.Speaking) {
            this.busy.setValue(Boolean.FALSE);
        }
        return Unit.INSTANCE;
    }
}
