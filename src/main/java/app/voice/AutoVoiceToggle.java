/*
 * Reacts to the auto-listening switch. Each call plays a beep, stores the new Boolean in
 * enabledState and in the saved preferences, and then takes one of two paths. Enabling passes a
 * PipelineAction, which calls startListening when run, to requestMicPermission. Disabling ends the
 * session and, when stateK allows, passes a SessionAction that calls enterStandby. The constructor
 * only captures twenty values, and invoke passes most of them by position to the VoiceScreenKt
 * helpers and to those two actions.
 */
package app.voice;

import androidx.compose.runtime.State;
import androidx.compose.runtime.MutableState;

import android.content.Context;

import androidx.activity.result.ActivityResultLauncher;

import app.agent.AgentController;
import app.audio.AudioCapture;
import app.plugin.PluginManager;
import app.speech.EngineState;
import app.speech.SpeechRecognizer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineScope;

public final class AutoVoiceToggle implements Function1<Object, Object> {
    public final Context context;
    public final MutableState enabledState;
    public final AudioCapture host;
    public final SpeechRecognizer store;
    public final MutableState stateB;
    public final MutableState stateC;
    public final CoroutineScope scope;
    public final MutableState stateD;
    public final MutableState stateE;
    public final PluginManager api;
    public final AgentController owner;
    public final MutableState stateF;
    public final MutableState stateG;
    public final MutableState stateH;
    public final ActivityResultLauncher<String> panel;
    public final MutableState stateI;
    public final MutableState stateJ;
    public final State wakeWordRef;
    public final MutableState stateK;
    public final State wakeWordDefault;

    /**
     * The store parameter is an EngineState stored in a SpeechRecognizer field, so the casts back
     * to EngineState in invoke cannot fail.
     */
    public AutoVoiceToggle(Context context, MutableState enabledState, AudioCapture host, EngineState store, MutableState stateB, MutableState stateC, CoroutineScope scope, MutableState stateD, MutableState stateE, PluginManager api, AgentController owner, MutableState stateF, MutableState stateG, MutableState stateH, ActivityResultLauncher<String> panel, MutableState stateI, MutableState stateJ, State wakeWordRef, MutableState stateK, State wakeWordDefault) {
        this.context = context;
        this.enabledState = enabledState;
        this.host = host;
        this.store = store;
        this.stateB = stateB;
        this.stateC = stateC;
        this.scope = scope;
        this.stateD = stateD;
        this.stateE = stateE;
        this.api = api;
        this.owner = owner;
        this.stateF = stateF;
        this.stateG = stateG;
        this.stateH = stateH;
        this.panel = panel;
        this.stateI = stateI;
        this.stateJ = stateJ;
        this.wakeWordRef = wakeWordRef;
        this.stateK = stateK;
        this.wakeWordDefault = wakeWordDefault;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a Boolean: another type throws ClassCastException and null throws
        // NullPointerException, both before the beep or any state change.
        boolean booleanValue = ((Boolean) obj).booleanValue();
        VoiceScreenKt.playBeep();
        this.enabledState.setValue(Boolean.valueOf(booleanValue));
        Context context = this.context;
        // apply() writes in the background. The "auto_voice" key in "torlano_boot" must match
        // wherever the setting is read at startup.
        context.getSharedPreferences("torlano_boot", 0).edit().putBoolean("auto_voice", booleanValue).apply();
        AudioCapture host = this.host;
        MutableState stateB = this.stateB;
        MutableState stateC = this.stateC;
        CoroutineScope scope = this.scope;
        MutableState stateD = this.stateD;
        PluginManager api = this.api;
        AgentController owner = this.owner;
        MutableState stateE = this.stateE;
        ActivityResultLauncher<String> panel = this.panel;
        MutableState stateF = this.stateF;
        MutableState stateG = this.stateG;
        MutableState stateH = this.stateH;
        MutableState stateI = this.stateI;
        MutableState stateJ = this.stateJ;
        MutableState stateK = this.stateK;
        if (booleanValue) {
            // On enable, exitStandby runs before the mic permission request, and the status text is
            // set right after the request.
            VoiceScreenKt.exitStandby(host, this.store, stateB, stateC);
            EngineState engineState = (EngineState) this.store;
            // The PipelineAction is only built here, with kind 0, so it calls startListening
            // without a guard whenever requestMicPermission runs it. Its arguments shift names by
            // position: this class's stateD becomes its stateA, stateE becomes its stateD, and
            // stateF, stateG and stateH become its stateE, stateF and stateG.
            VoiceScreenKt.requestMicPermission(context, panel, stateI, new PipelineAction(scope, stateD, host, engineState, stateB, stateC, stateE, api, owner, stateF, stateG, stateH, context, 0));
            stateC.setValue("自动聆听中 · 说话即回答");
        } else {
            EngineState engineState = (EngineState) this.store;
            // On disable, the session is ended before exitStandby runs. Wake-word mode starts only
            // when stateK holds true; otherwise the text points to manual push-to-talk.
            VoiceScreenKt.endSession(host, engineState, api, owner, stateE, stateD, stateG, stateJ, stateH, scope, context, this.wakeWordRef, stateC);
            VoiceScreenKt.exitStandby(host, this.store, stateB, stateC);
            // stateK must hold a non-null Boolean; null would throw here, after the session has
            // already been ended and standby left.
            if (((Boolean) stateK.getValue()).booleanValue()) {
                State wakeWord = this.wakeWordDefault;
                VoiceScreenKt.requestMicPermission(context, panel, stateI, new SessionAction(scope, stateB, stateD, stateF, api, engineState, host, wakeWord, stateC, context, 0));
                // The wake word is read once, at this moment, so a later change to wakeWordDefault
                // does not update this text; a null value shows as "null".
                stateC.setValue("待机 · 喊「" + ((String) wakeWord.getValue()) + "」唤醒我");
            } else {
                stateC.setValue("已关闭自动聆听 · 按住说话");
            }
        }
        return Unit.INSTANCE;
    }
}
