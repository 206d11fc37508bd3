/*
 * Checkbox-style handler that turns a Boolean into a background settings job on the given scope. A
 * fixed variant picks one of three job types. Each call launches one coroutine and returns at
 * once, passing along the companion manager, the new checked value and four state holders.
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




public final class ConfirmHandler implements Function1 {
    public final int variant;
    public final MutableState contactState;
    public final CompanionManager companion;
    public final MutableState flagState;
    public final MutableState levelState;
    public final MutableState privateState;
    public final CoroutineScope scope;

    /**
     * The contactState and flagState arguments are stored crosswise, and invoke passes flagState
     * first and contactState last. As a result, every job still receives the four states in this
     * parameter order: contactState, levelState, privateState, flagState.
     */
    public ConfirmHandler(CoroutineScope scope, CompanionManager companion, MutableState contactState, MutableState levelState, MutableState privateState, MutableState flagState, int variant) {
        this.variant = variant;
        this.scope = scope;
        this.companion = companion;
        this.flagState = contactState;
        this.levelState = levelState;
        this.privateState = privateState;
        this.contactState = flagState;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int currentVariant = this.variant;
        // The argument must be a non-null Boolean; anything else fails the cast or the unboxing
        // before any job is launched.
        boolean checked = ((Boolean) obj).booleanValue();
        // Variant 0 launches ApplySettingsTask and 1 launches VoiceSettingsAction. Any other
        // value, such as 2 or -1, launches TrialStatusSaver.
        switch (currentVariant) {
            case 0:
                MutableState mutableState = this.flagState;
                MutableState mutableState2 = this.levelState;
                MutableState mutableState3 = this.privateState;
                MutableState mutableState4 = this.contactState;
                // EmptyCoroutineContext adds nothing, so the job runs in the scope's own context.
                // CoroutineStart.DEFAULT schedules the job without waiting for it to finish, and
                // any failure is left to the scope.
                BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ApplySettingsTask(this.companion, checked, (MutableState) mutableState, (MutableState) mutableState2, (MutableState) mutableState3, (MutableState) mutableState4));
                break;
            case 1:
                MutableState mutableState5 = this.flagState;
                MutableState mutableState22 = this.levelState;
                MutableState mutableState32 = this.privateState;
                MutableState mutableState42 = this.contactState;
                BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new VoiceSettingsAction(this.companion, checked, (MutableState) mutableState5, (MutableState) mutableState22, (MutableState) mutableState32, (MutableState) mutableState42));
                break;
            default:
                MutableState mutableState6 = this.flagState;
                MutableState mutableState23 = this.levelState;
                MutableState mutableState33 = this.privateState;
                MutableState mutableState43 = this.contactState;
                BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new TrialStatusSaver(this.companion, checked, (MutableState) mutableState6, (MutableState) mutableState23, (MutableState) mutableState33, (MutableState) mutableState43));
                break;
        }
        return Unit.INSTANCE;
    }
}
