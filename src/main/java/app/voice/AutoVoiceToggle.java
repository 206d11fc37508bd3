package app.voice;

import K.Z0_2;
import K.d0_2;

import android.content.Context;

import app.agent.AgentController;
import app.audio.AudioCapture;
import app.services.AppServices;
import app.speech.EngineState;
import app.speech.SpeechRecognizer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineScope;

/**
 * Handler for the auto-voice switch, and its argument must be a Boolean. It updates the in-memory
 * state before persisting, then starts listening or falls back to wake-word or manual mode.
 */
public final class AutoVoiceToggle implements Function1<Object, Object> {
    public final Context context;
    public final d0_2 enabledState;
    public final AudioCapture host;
    public final SpeechRecognizer store;
    public final d0_2 stateB;
    public final d0_2 stateC;
    public final CoroutineScope scope;
    public final d0_2 stateD;
    public final d0_2 stateE;
    public final AppServices api;
    public final AgentController owner;
    public final d0_2 stateF;
    public final d0_2 stateG;
    public final d0_2 stateH;
    public final d.i_2 panel;
    public final d0_2 stateI;
    public final d0_2 stateJ;
    public final Z0_2 wakeWordRef;
    public final d0_2 stateK;
    public final Z0_2 wakeWordDefault;

    public AutoVoiceToggle(Context context, d0_2 enabledState, AudioCapture host, EngineState store, d0_2 stateB, d0_2 stateC, CoroutineScope scope, d0_2 stateD, d0_2 stateE, AppServices api, AgentController owner, d0_2 stateF, d0_2 stateG, d0_2 stateH, d.i_2 panel, d0_2 stateI, d0_2 stateJ, d0_2 wakeWordRef, d0_2 stateK, d0_2 wakeWordDefault) {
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
        boolean booleanValue = ((Boolean) obj).booleanValue();
        VoiceScreenKt.playBeep();
        this.enabledState.setValue(Boolean.valueOf(booleanValue));
        Context context = this.context;
        // apply() writes in the background. The "auto_voice" key in "torlano_boot" must match
        // wherever the setting is read at startup.
        context.getSharedPreferences("torlano_boot", 0).edit().putBoolean("auto_voice", booleanValue).apply();
        AudioCapture host = this.host;
        d0_2 stateB = this.stateB;
        d0_2 stateC = this.stateC;
        CoroutineScope scope = this.scope;
        d0_2 stateD = this.stateD;
        AppServices api = this.api;
        AgentController owner = this.owner;
        d0_2 stateE = this.stateE;
        d.i_2 panel = this.panel;
        d0_2 stateF = this.stateF;
        d0_2 stateG = this.stateG;
        d0_2 stateH = this.stateH;
        d0_2 stateI = this.stateI;
        d0_2 stateJ = this.stateJ;
        d0_2 stateK = this.stateK;
        if (booleanValue) {
            // On enable, readPaused runs before the mic permission request, and the status text is
            // set right after the request.
            VoiceScreenKt.readPaused(host, this.store, stateB, stateC);
            EngineState engineState = (EngineState) this.store;
            // Argument order shifts here: stateD fills PipelineAction's stateA slot and stateE
            // fills its stateD slot. Kind 0 starts listening without a mute check.
            VoiceScreenKt.requestMicPermission(context, panel, stateI, new PipelineAction(scope, stateD, host, engineState, stateB, stateC, stateE, api, owner, stateF, stateG, stateH, context, 0));
            stateC.setValue("自动聆听中 · 说话即回答");
        } else {
            EngineState engineState = (EngineState) this.store;
            // On disable, the session is ended before readPaused runs. Wake-word mode starts only
            // when stateK holds true; otherwise the text points to manual push-to-talk.
            VoiceScreenKt.endSession(host, engineState, api, owner, stateE, stateD, stateG, stateJ, stateH, scope, context, (d0_2) this.wakeWordRef, stateC);
            VoiceScreenKt.readPaused(host, this.store, stateB, stateC);
            if (((Boolean) stateK.getValue()).booleanValue()) {
                Z0_2 wakeWord = this.wakeWordDefault;
                VoiceScreenKt.requestMicPermission(context, panel, stateI, new SessionAction(scope, stateB, stateD, stateF, api, engineState, host, (d0_2) wakeWord, stateC, 0));
                // The wake word is read at this moment, so a later change does not update this
                // text.
                stateC.setValue("待机 · 喊「" + ((String) wakeWord.getValue()) + "」唤醒我");
            } else {
                stateC.setValue("已关闭自动聆听 · 按住说话");
            }
        }
        return Unit.INSTANCE;
    }
}
