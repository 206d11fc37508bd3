/*
 * Coroutine body that starts an AgentController once each time it runs. invoke makes a fresh
 * instance through create and runs the body at once. start is a plain call, so the body finishes
 * within that call.
 */
package app.voice;

import app.agent.AgentController;

import continuation.Continuation;

import coroutines.CoroutineScope;

import functions.Function2;

import intrinsics.CoroutineSingletons;

import lambdas.SuspendLambda;

import lang.Unit;

import stdlib.ResultKt;

public final class AgentStartCoroutine extends SuspendLambda implements Function2 {
    public final AgentController controller;

    public AgentStartCoroutine(AgentController agentController, Continuation continuation) {
        super(2, continuation);
        this.controller = agentController;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new AgentStartCoroutine(this.controller, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Creating a new instance per invocation means each run uses its own copy rather than this
        // one.
        AgentStartCoroutine coroutine = (AgentStartCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume result is rethrown here, so start is not called in that case.
        ResultKt.throwOnFailure(obj);
        this.controller.start();
        return Unit.INSTANCE;
    }
}
