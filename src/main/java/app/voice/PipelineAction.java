/*
 * Holds everything needed to start listening later and exposes it as a no-argument callback. When
 * invoke runs, the captured scope, audio host, recognizer, plugin manager, agent controller,
 * context and seven state holders go unchanged to VoiceScreenKt.startListening. kind decides
 * whether stateA is checked first. The two constructors differ only in whether scope or stateA
 * comes first, and both fill the same fields.
 */
package app.voice;

import androidx.compose.runtime.MutableState;

import android.content.Context;

import app.agent.AgentController;
import app.audio.AudioCapture;
import app.plugin.PluginManager;
import app.speech.EngineState;
import app.speech.SpeechRecognizer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CoroutineScope;

/**
 * Deferred start of listening. Kinds 0, 1 and 3 always call startListening. Kind 2 and any other
 * value call it only when stateA (a session is listening) is false.
 */
public final class PipelineAction implements Function0 {
    public final int kind;
    public final CoroutineScope scope;
    /**
     * In the guarded kinds this is unboxed, so it must hold a non-null Boolean there; kinds 0, 1
     * and 3 only pass it on.
     */
    public final MutableState stateA;
    public final AudioCapture host;
    /**
     * Declared as SpeechRecognizer, but both constructors take an EngineState, so it always holds
     * an EngineState or null.
     */
    public final SpeechRecognizer store;
    public final MutableState stateB;
    public final MutableState stateC;
    public final MutableState stateD;
    public final PluginManager api;
    public final AgentController owner;
    public final MutableState stateE;
    public final MutableState stateF;
    public final MutableState stateG;
    public final Context context;

    /**
     * Takes stateA before scope. Because the two leading parameter types differ, overload
     * resolution picks a constructor by argument type, and both constructors build identical
     * objects; AutoVoiceToggle uses the scope-first one.
     */
    public PipelineAction(MutableState stateA, CoroutineScope scope, AudioCapture host, EngineState store, MutableState stateB, MutableState stateC, MutableState stateD, PluginManager api, AgentController owner, MutableState stateE, MutableState stateF, MutableState stateG, Context context, int i) {
        this.kind = i;
        this.stateA = stateA;
        this.scope = scope;
        this.host = host;
        this.store = store;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
        this.api = api;
        this.owner = owner;
        this.stateE = stateE;
        this.stateF = stateF;
        this.stateG = stateG;
        this.context = context;
    }

    public PipelineAction(CoroutineScope scope, MutableState stateA, AudioCapture host, EngineState store, MutableState stateB, MutableState stateC, MutableState stateD, PluginManager api, AgentController owner, MutableState stateE, MutableState stateF, MutableState stateG, Context context, int i) {
        this.kind = i;
        this.scope = scope;
        this.stateA = stateA;
        this.host = host;
        this.store = store;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
        this.api = api;
        this.owner = owner;
        this.stateE = stateE;
        this.stateF = stateF;
        this.stateG = stateG;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                VoiceScreenKt.startListening(this.scope, this.stateA, this.host, this.store, this.stateB, this.stateC, this.stateD, this.api, this.owner, this.stateE, this.stateF, this.stateG, this.context);
                return Unit.INSTANCE;
            case 1:
                VoiceScreenKt.startListening(this.scope, this.stateA, this.host, this.store, this.stateB, this.stateC, this.stateD, this.api, this.owner, this.stateE, this.stateF, this.stateG, this.context);
                return Unit.INSTANCE;
            case 2:
                // A null value throws NullPointerException on unboxing. With kind 2, false starts
                // listening, while true returns Unit without touching the host or recognizer.
                if (!((Boolean) this.stateA.getValue()).booleanValue()) {
                    VoiceScreenKt.startListening(this.scope, this.stateA, this.host, this.store, this.stateB, this.stateC, this.stateD, this.api, this.owner, this.stateE, this.stateF, this.stateG, this.context);
                }
                return Unit.INSTANCE;
            case 3:
                VoiceScreenKt.startListening(this.scope, this.stateA, this.host, this.store, this.stateB, this.stateC, this.stateD, this.api, this.owner, this.stateE, this.stateF, this.stateG, this.context);
                return Unit.INSTANCE;
            default:
                if (!((Boolean) this.stateA.getValue()).booleanValue()) {
                    VoiceScreenKt.startListening(this.scope, this.stateA, this.host, this.store, this.stateB, this.stateC, this.stateD, this.api, this.owner, this.stateE, this.stateF, this.stateG, this.context);
                }
                return Unit.INSTANCE;
        }
    }
}
