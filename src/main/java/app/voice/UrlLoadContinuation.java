/*
 * Coroutine body that passes the captured url to AgentController.loadUrl on whichever dispatcher
 * launched it and then completes. It has no suspension point, so each run is a single call; create
 * makes a new instance with the same controller and url for every start.
 */
package app.voice;

import app.agent.AgentController;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class UrlLoadContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final String url;
    public final AgentController controller;

    public UrlLoadContinuation(AgentController agentController, String str, Continuation continuation) {
        super(2, continuation);
        this.controller = agentController;
        this.url = str;
    }

    @Override
    public final Continuation create(Object obj, Continuation<?> continuation) {
        return new UrlLoadContinuation(this.controller, this.url, continuation);
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        return ((UrlLoadContinuation) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        T2.C_2.a0(obj);
        // The url is passed exactly as captured: null or empty text reaches loadUrl unchanged,
        // because nothing here checks it.
        this.controller.loadUrl(this.url);
        return Unit.INSTANCE;
    }
}
