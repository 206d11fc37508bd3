package app.voice;

import K.Z0_2;
import K.d0_2;

import app.audio.AudioCapture;
import app.services.AppServices;
import app.speech.EngineState;
import app.speech.SpeechRecognizer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CoroutineScope;

/**
 * Deferred call to beginSpeaking. Every kind value makes the same call, so kind has no effect.
 */
public final class SessionAction implements Function0 {
    public final int kind;
    public final CoroutineScope scope;
    public final d0_2 stateA;
    public final d0_2 stateB;
    public final d0_2 stateC;
    public final AppServices api;
    public final SpeechRecognizer store;
    public final AudioCapture host;
    public final Z0_2 flagRef;
    public final d0_2 stateD;

    public SessionAction(CoroutineScope scope, d0_2 stateA, d0_2 stateB, d0_2 stateC, AppServices api, EngineState store, AudioCapture host, d0_2 flagRef, d0_2 stateD, int i) {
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
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // The constructor only accepts EngineState and d0_2 for these fields, so these
                // downcasts cannot fail.
                VoiceScreenKt.beginSpeaking(this.scope, this.stateA, this.stateB, this.stateC, this.api, (EngineState) this.store, this.host, (d0_2) this.flagRef, this.stateD);
                return Unit.INSTANCE;
            default:
                VoiceScreenKt.beginSpeaking(this.scope, this.stateA, this.stateB, this.stateC, this.api, (EngineState) this.store, this.host, (d0_2) this.flagRef, this.stateD);
                return Unit.INSTANCE;
        }
    }
}
