/*
 * Applies boot preferences from the torlano_boot store at cold start, then brings voice input up.
 * It reads the wake-mode flag and agent name, forces auto-listen on and saves that, waits briefly,
 * then waits up to 9 seconds for the hub before requesting microphone permission to start
 * continuous listening. The standby and manual branches apply only when auto-listen is off.
 */
package app.voice

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.agent.AgentController
import app.audio.AudioCapture
import app.plugin.PluginManager
import app.speech.SpeechRecognizer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

suspend fun bootWakeTask(ctx:Context, hub: PluginManager, sessionWakeMode: MutableState<Boolean>, autoListen: MutableState<Boolean>, status: MutableState<String>, muted: MutableState<Boolean>, scope:CoroutineScope, config: AgentController, recognizer: SpeechRecognizer, sleepingAuto: MutableState<Boolean>, active: MutableState<Boolean>, recorder: AudioCapture, processing: MutableState<Boolean>, transcript: MutableState<String>, lastTranscript: MutableState<String>, permissionLauncher: ActivityResultLauncher<String>, pending: MutableState<(() -> Unit)?>, wakeName: State<String>) {
        // 一键启动：读取启动偏好 torlano_boot，立即接管。
        val _sp = ctx.getSharedPreferences("torlano_boot", Context.MODE_PRIVATE)
        // A missing key yields false, so wake mode is off by default.
        sessionWakeMode.value = _sp.getBoolean("boot_wake_mode", false)
        // A missing or blank stored name both fall back to TorlaNo.
        hub.agentName.value = (_sp.getString("boot_name", "TorlaNo") ?: "TorlaNo").ifBlank { "TorlaNo" }
        // 全局默认开启「自动聆听」，并写入偏好。
        autoListen.value = true
        // apply() writes the preference asynchronously; the in-memory flag is already set just
        // above.
        _sp.edit().putBoolean("auto_voice", true).apply()
        // 冷启动先稍等片刻。
        delay(600)
        // Auto-listen was set true just above, so the else branches run only if something turns it
        // off during the 600 ms wait.
        if (autoListen.value) {
          // 自动聆听：等语音服务就绪（最多约 9 秒）后开启连续聆听。
          run {
                status.value = "正在启动 · 自动聆听即将开启"
                // The timeout is 9000 ms. runCatching plus the rethrow below swallows only the
                // timeout, so listening still starts if the hub never becomes ready, while a real
                // cancellation still propagates.
                runCatching { withTimeout(9000) { wakeWaitTask(hub) } }
                    .onFailure { if (it is CancellationException && it !is TimeoutCancellationException) throw it }
                // Re-checked after the wait, since mute or auto-listen may have changed meanwhile.
                if (autoListen.value && !muted.value) {
                    requestMicPermission(ctx, permissionLauncher, pending) { startContinuousLoop(scope, recorder, recognizer, hub, config, active, autoListen, transcript, lastTranscript, status, ctx) }
                    status.value = "自动聆听中 · 说话即回答"
                }
            }
        } else if (sessionWakeMode.value) {
            // Skipped when sleepingAuto is already true; the standby status below is set either
            // way.
            if (!sleepingAuto.value) { requestMicPermission(ctx, permissionLauncher, pending) { enterStandby(scope, sleepingAuto, active, processing, hub, recognizer, recorder, wakeName, status, ctx) } }
            status.value = "待机 · 喊「${wakeName.value}」唤醒我"
        } else { status.value = "已关闭自动聆听 · 按住说话" }
}
