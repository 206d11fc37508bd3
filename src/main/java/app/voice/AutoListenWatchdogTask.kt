/*
 * Runs an endless supervision loop: after an initial 3 second wait, it checks every 3 seconds and
 * restarts continuous listening when auto-listen is on and no blocking condition holds. It never
 * returns on its own and ends only when its coroutine is cancelled at a delay point.
 */
package app.voice

import android.content.Context
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.agent.AgentController
import app.audio.AudioCapture
import app.audio.CaptureState
import app.plugin.PluginManager
import app.speech.SpeechRecognizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun autoListenWatchdogTask(muted: MutableState<Boolean>, recorder: AudioCapture, hub: PluginManager, autoListen: MutableState<Boolean>, captureState: State<CaptureState>, recognizer: SpeechRecognizer, scope:CoroutineScope, permissionLauncher: ActivityResultLauncher<String>, ctx:Context, config: AgentController, active: MutableState<Boolean>, processing: MutableState<Boolean>, transcript: MutableState<String>, pending: MutableState<(() -> Unit)?>, lastTranscript: MutableState<String>, sleepingAuto: MutableState<Boolean>, status: MutableState<String>) {
        // 看门狗：自动聆听应始终开启（除非用户静音），每 3 秒检查一次，聆听停了就重开。
        delay(3000)
        while (true) {
            if (autoListen.value) {
                // A restart needs the hub ready and not busy, no capture running, no processing,
                // sleepingAuto false and not muted; any one failing skips this tick. The status
                // text is set after the permission request, outside its callback.
                if (hub.isReady.value && !captureState.value.isCapturing && !hub.isBusy.value && !processing.value && !sleepingAuto.value && !muted.value) { Log.d("TorlaNo", "AUTO-LISTEN watchdog restart continuous"); requestMicPermission(ctx, permissionLauncher, pending) { startContinuousLoop(scope, recorder, recognizer, hub, config, active, autoListen, transcript, lastTranscript, status, ctx) }; status.value = "自动聆听中 · 说话即回答" }
            }
            // The wait comes after the check, so checks fall about 3 seconds apart plus the time
            // each check takes.
            delay(3000)
        }
}
