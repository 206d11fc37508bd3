/*
 * Coroutine body that switches a profile tab state to ProfileTab.Home when a captured count is
 * positive. invoke builds a fresh copy through create and runs its body straight away. The body
 * has no suspension point, so it finishes inside that call.
 */
package app.settings;

import android.graphics.Typeface;

import continuation.Continuation;

import coroutines.CoroutineScope;

import functions.Function2;

import intrinsics.CoroutineSingletons;

import lambdas.SuspendLambda;

import lang.Unit;

import runtime.MutableState2;

import stdlib.ResultKt;

public final class HomeTabCoroutine extends SuspendLambda implements Function2 {
    public final int count;
    public final MutableState2 tabState;

    public HomeTabCoroutine(int credits, MutableState2 tabState, Continuation continuation) {
        super(2, continuation);
        this.count = credits;
        this.tabState = tabState;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new HomeTabCoroutine(this.count, this.tabState, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        HomeTabCoroutine homeTabCoroutine = (HomeTabCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        // The body's return value is ignored here; it is always Unit, because invokeSuspend never
        // suspends.
        homeTabCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the coroutine was resumed with a failure, before any state is touched.
        ResultKt.throwOnFailure(obj);
        // Only a positive count switches the tab. With 3 the state becomes Home, while 0 or a
        // negative value leaves it as it was.
        if (this.count > 0) {
            ProfileTab profileTab = ProfileTab.Home;
            Typeface typeface = SettingsTheme.typeface;
            this.tabState.setValue(profileTab);
        }
        return Unit.INSTANCE;
    }
}
