/*
 * Small click handler that acts on a single state holder according to variant. It writes a fixed
 * name, saves voice tuning and shows a saved notice, clears the state, or flips a Boolean.
 */
package app.settings;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;


import app.models.VoiceTuning;




public final class ResetActions implements Function0 {
    public final int variant;
    public final MutableState state;

    /**
     * The single-argument form always uses variant 1, the save branch.
     */
    public ResetActions(MutableState recordingState) {
        this.variant = 1;
                this.state = recordingState;
    }

    public ResetActions(MutableState recordingState, int variant) {
        this.variant = variant;
        this.state = recordingState;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        MutableState mutableState = this.state;
        switch (this.variant) {
            case 0:
                mutableState.setValue("TorlaNo");
                return unit;
            case 1:
                // Saving runs first, so the notice text is written only if VoiceTuning.save
                // returns without throwing.
                VoiceTuning.save();
                mutableState.setValue("已保存");
                return unit;
            case 2:
                mutableState.setValue(null);
                return unit;
            case 3:
                mutableState.setValue(null);
                return unit;
            default:
                // Any variant above 3 or below 0 toggles the state, which must hold a non-null
                // Boolean: true becomes false and false becomes true.
                mutableState.setValue(Boolean.valueOf(!((Boolean) mutableState.getValue()).booleanValue()));
                return unit;
        }
    }
}
