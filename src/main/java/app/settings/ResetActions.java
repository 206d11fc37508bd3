package app.settings;

import android.graphics.Typeface;

import app.models.VoiceTuning;

import functions.Callback;

import lang.Unit;

import runtime.MutableState2;

public final class ResetActions implements Callback {
    public final int variant;
    public final MutableState2 state;

    /**
     * Always variant 1, which saves the voice tuning.
     */
    public ResetActions(MutableState2 recordingState) {
        this.variant = 1;
        VoiceTuning voiceTuning = VoiceTuning.INSTANCE;
        this.state = recordingState;
    }

    public ResetActions(MutableState2 recordingState, int variant) {
        this.variant = variant;
        this.state = recordingState;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        MutableState2 mutableState = this.state;
        switch (this.variant) {
            case 0:
                Typeface typeface = SettingsTheme.typeface;
                mutableState.setValue("Lumio");
                return unit;
            case 1:
                VoiceTuning voiceTuning = VoiceTuning.INSTANCE;
                // Save runs first, so if it throws, the status text is not updated.
                VoiceTuning.save();
                Typeface typeface2 = SettingsTheme.typeface;
                mutableState.setValue("已保存");
                return unit;
            case 2:
                mutableState.setValue(null);
                return unit;
            case 3:
                mutableState.setValue(null);
                return unit;
            default:
                // Other variants flip a Boolean; the state must already hold a non-null Boolean.
                mutableState.setValue(Boolean.valueOf(!((Boolean) mutableState.getValue()).booleanValue()));
                return unit;
        }
    }
}
