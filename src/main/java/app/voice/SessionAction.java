/*
 * No-argument callback that captures a scope, three state holders, the plugin manager, the
 * recognizer, the audio host, a read-only State, a fourth state holder and a context, and passes
 * them all to VoiceScreenKt.enterStandby when invoked. AutoVoiceToggle builds it with kind 0 and
 * passes it to requestMicPermission when auto-listening is turned off while stateK is true.
 */
package app.voice;

import androidx.compose.runtime.State;
import androidx.compose.runtime.MutableState;

import android.content.Context;

import app.audio.AudioCapture;
import app.plugin.PluginManager;
import app.speech.EngineState;
import app.speech.SpeechRecognizer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CoroutineScope;

/**
 * Deferred call to enterStandby. Every kind value makes the same call, so kind has no effect.
 */
public final class SessionAction implements Function0 {
    public final int kind;
    public final CoroutineScope scope;
    public final MutableState stateA;
    public final MutableState stateB;
    public final MutableState stateC;
    public final PluginManager api;
    /**
     * Typed as SpeechRecognizer but filled only from the constructor's EngineState parameter.
     */
    public final SpeechRecognizer store;
    public final AudioCapture host;
    /**
     * Read-only State; AutoVoiceToggle passes wakeWordDefault here, the same value it shows in the
     * standby text.
     */
    public final State flagRef;
    public final MutableState stateD;
    public final Context context;

    public SessionAction(CoroutineScope scope, MutableState stateA, MutableState stateB, MutableState stateC, PluginManager api, EngineState store, AudioCapture host, State flagRef, MutableState stateD, Context context, int i) {
        this.kind = i;
        this.scope = scope;
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
        this.api = api;
        this.store = store;
        this.host = host;
        this.flagRef = flagRef;
        this.stateD = stateD;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // The constructor only accepts EngineState and MutableState for these fields, so these
                // downcasts cannot fail.
                VoiceScreenKt.enterStandby(this.scope, this.stateA, this.stateB, this.stateC, this.api, (EngineState) this.store, this.host, this.flagRef, this.stateD, this.context);
                return Unit.INSTANCE;
            default:
                // Same call as case 0; changing only one of the two branches would make kind
                // matter for the first time.
                VoiceScreenKt.enterStandby(this.scope, this.stateA, this.stateB, this.stateC, this.api, (EngineState) this.store, this.host, this.flagRef, this.stateD, this.context);
                return Unit.INSTANCE;
        }
    }
}
