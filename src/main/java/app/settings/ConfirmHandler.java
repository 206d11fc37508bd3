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
 * Switch listener whose variant picks the job: 0 applies settings, 1 saves voice settings, and any
 * other value saves trial status.
 */
public final class ConfirmHandler implements Function1 {
    public final int variant;
    public final MutableState contactState;
    public final CompanionManager companion;
    public final MutableState flagState;
    public final MutableState levelState;
    public final MutableState privateState;
    public final CoroutineScope scope;

    public ConfirmHandler(ScopeContext scope, CompanionManager companion, MutableState2 contactState, MutableState2 levelState, MutableState2 privateState, MutableState2 flagState, int variant) {
        this.variant = variant;
        this.scope = scope;
        this.companion = companion;
        // The contactState and flagState arguments are swapped here: each is stored in the other's
        // field.
        this.flagState = contactState;
        this.levelState = levelState;
        this.privateState = privateState;
        this.contactState = flagState;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int currentVariant = this.variant;
        // The argument must be a non-null Boolean; anything else throws here.
        boolean checked = ((Boolean) obj).booleanValue();
        switch (currentVariant) {
            case 0:
                // All three jobs receive the states in the same order: flagState, levelState,
                // privateState, then contactState.
                MutableState mutableState = this.flagState;
                MutableState mutableState2 = this.levelState;
                MutableState mutableState3 = this.privateState;
                MutableState mutableState4 = this.contactState;
                BuildersKt.launch(this.scope, null, null, new ApplySettingsTask(this.companion, checked, (MutableState2) mutableState, (MutableState2) mutableState2, (MutableState2) mutableState3, (MutableState2) mutableState4, null), 3);
                break;
            case 1:
                MutableState mutableState5 = this.flagState;
                MutableState mutableState22 = this.levelState;
                MutableState mutableState32 = this.privateState;
                MutableState mutableState42 = this.contactState;
                BuildersKt.launch(this.scope, null, null, new VoiceSettingsAction(this.companion, checked, (MutableState2) mutableState5, (MutableState2) mutableState22, (MutableState2) mutableState32, (MutableState2) mutableState42, null), 3);
                break;
            default:
                MutableState mutableState6 = this.flagState;
                MutableState mutableState23 = this.levelState;
                MutableState mutableState33 = this.privateState;
                MutableState mutableState43 = this.contactState;
                BuildersKt.launch(this.scope, null, null, new TrialStatusSaver(this.companion, checked, (MutableState2) mutableState6, (MutableState2) mutableState23, (MutableState2) mutableState33, (MutableState2) mutableState43, null), 3);
                break;
        }
        return Unit.INSTANCE;
    }
}
