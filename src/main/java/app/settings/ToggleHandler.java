package app.settings;

import app.companion.CompanionManager;

import coroutines.BuildersKt;
import coroutines.CoroutineScope;

import kotlin.jvm.functions.Function1;

import lang.Unit;

import runtime.MutableState;
import runtime.MutableState2;

import scopes.ScopeContext;

/**
 * Switch listener: each toggle launches a ContactToggleTask with the new value and returns without
 * waiting for it.
 */
public final class ToggleHandler implements Function1 {
    public final CompanionManager companion;
    public final MutableState contactState;
    public final MutableState levelState;
    public final Function1 onToggle;
    public final MutableState privateState;
    public final CoroutineScope scope;
    public final MutableState sharedState;

    public ToggleHandler(ScopeContext scope, CompanionManager companion, Function1 onToggle, MutableState2 levelState, MutableState2 privateState, MutableState2 sharedState, MutableState2 contactState) {
        this.scope = scope;
        this.companion = companion;
        this.onToggle = onToggle;
        this.levelState = levelState;
        this.privateState = privateState;
        this.sharedState = sharedState;
        this.contactState = contactState;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The argument must be a non-null Boolean; anything else throws here.
        boolean checked = ((Boolean) obj).booleanValue();
        MutableState mutableState = this.levelState;
        // These casts hold because the constructor only accepts MutableState2 values.
        MutableState2 mutableState2 = (MutableState2) mutableState;
        MutableState2 mutableState3 = (MutableState2) this.privateState;
        MutableState2 mutableState4 = (MutableState2) this.sharedState;
        MutableState2 mutableState5 = (MutableState2) this.contactState;
        CompanionManager companionManager = this.companion;
        Function1 function1 = this.onToggle;
        BuildersKt.launch(this.scope, null, null, new ContactToggleTask(companionManager, checked, function1, mutableState2, mutableState3, mutableState4, mutableState5, null), 3);
        return Unit.INSTANCE;
    }
}
