/*
 * Handles one speech-recognition error pass: it shows the error text as status, waits, stops the
 * recognizer and clears status, then, when auto-listen is on and not muted, requests microphone
 * permission with a callback that restarts continuous listening.
 */
package app.voice

import android.content.Context
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import app.agent.AgentController
import app.audio.AudioCapture
import app.plugin.PluginManager
import app.speech.SpeechRecognizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Acts only when asrError holds a value, and asrError itself is not reset here. The listening
 * status text is written right after requestMicPermission returns, not from inside the callback
 * that starts the loop.
 */
suspend fun asrRetryTask(recognizer:SpeechRecognizer, asrError: MutableState<String?>, status: MutableState<String>, autoListen: MutableState<Boolean>, muted: MutableState<Boolean>, scope:CoroutineScope, recorder: AudioCapture, sleepingAuto: MutableState<Boolean>, active: MutableState<Boolean>, processing: MutableState<Boolean>, hub: PluginManager, config: AgentController, transcript: MutableState<String>, lastTranscript: MutableState<String>, ctx:Context, permissionLauncher: ActivityResultLauncher<String>, pending: MutableState<(() -> Unit)?>) {
        // 识别错误显示 5 秒后清空；自动聆听开启且未静音时重开连续聆听。
        if (asrError.value != null) { val msg = asrError.value ?: ""; status.value = msg; delay(5000); recognizer.stop(); status.value = ""; if (autoListen.value && !muted.value) { Log.d("TorlaNo", "ASR-ERROR retry continuous"); requestMicPermission(ctx, permissionLauncher, pending) { startContinuousLoop(scope, recorder, recognizer, hub, config, active, autoListen, transcript, lastTranscript, status, ctx) }; status.value = "自动聆听中 · 说话即回答" } }
}
