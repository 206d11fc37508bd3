/*
 * Switch handler that, for each Boolean it receives, launches one ContactToggleTask on the given
 * scope and returns without waiting. The task gets the companion manager, the new value, a toggle
 * callback and four state holders.
 */
package app.settings;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

import app.companion.CompanionManager;


import kotlin.jvm.functions.Function1;




public final class ToggleHandler implements Function1 {
    public final CompanionManager companion;
    public final MutableState contactState;
    public final MutableState levelState;
    public final Function1 onToggle;
    public final MutableState privateState;
    public final CoroutineScope scope;
    public final MutableState sharedState;

    public ToggleHandler(CoroutineScope scope, CompanionManager companion, Function1 onToggle, MutableState levelState, MutableState privateState, MutableState sharedState, MutableState contactState) {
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
        // The argument must be a non-null Boolean; otherwise the cast or the unboxing throws
        // before anything is launched.
        boolean checked = ((Boolean) obj).booleanValue();
        MutableState mutableState = this.levelState;
        // These casts hold because the constructor only accepts MutableState values.
        MutableState mutableState2 = (MutableState) mutableState;
        MutableState mutableState3 = (MutableState) this.privateState;
        MutableState mutableState4 = (MutableState) this.sharedState;
        MutableState mutableState5 = (MutableState) this.contactState;
        CompanionManager companionManager = this.companion;
        Function1 function1 = this.onToggle;
        // The four states go to the task in constructor order: levelState, privateState,
        // sharedState, contactState. EmptyCoroutineContext adds nothing, so the task runs in the
        // scope's own context.
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ContactToggleTask(companionManager, checked, function1, mutableState2, mutableState3, mutableState4, mutableState5));
        return Unit.INSTANCE;
    }
}
