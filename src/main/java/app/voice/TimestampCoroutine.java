/*
 * One-shot coroutine body that restarts the recognizer unless asrPrefs is true, and records the
 * wall-clock time of each restart in lastRunAt. It never suspends, so one launch runs the check
 * and any restart to completion; create builds a fresh copy with the same three captured values.
 */
package app.voice;

import K.d0_2;

import java.util.List;

import app.services.AppServices;
import app.speech.EngineState;
import app.speech.SpeechRecognizer;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class TimestampCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final AppServices settings;
    public final SpeechRecognizer service;
    public final d0_2 lastRunAt;

    public TimestampCoroutine(AppServices appServices, EngineState engineState, d0_2 lastRunAt, Continuation continuation) {
        super(2, continuation);
        this.settings = appServices;
        this.service = engineState;
        this.lastRunAt = lastRunAt;
    }

    @Override
    public final Continuation create(Object obj, Continuation<?> continuation) {
        return new TimestampCoroutine(this.settings, (EngineState) this.service, this.lastRunAt, continuation);
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        return ((TimestampCoroutine) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        T2.C_2.a0(obj);
        // asrPrefs is read when the body runs, not when it is built, and must hold a non-null
        // Boolean; true skips both the timestamp and the restart.
        if (!((Boolean) this.settings.asrPrefs.getValue()).booleanValue()) {
            long currentTimeMillis = System.currentTimeMillis();
            List items = VoiceScreenKt.items;
            // The timestamp is written before restart is called, so it stays recorded even if
            // restart throws.
            this.lastRunAt.setValue(Long.valueOf(currentTimeMillis));
            this.service.restart();
        }
        return Unit.INSTANCE;
    }
}
