/*
 * Switches from manual to automatic listening after a 300 ms pause. Any manual session is stopped
 * first. Auto-listen and the session's call flag are set, and the transcript and input text are
 * cleared. Then the recognizer with the configured model and audio capture start, a microphone
 * keep-alive foreground service is requested, and the controller is marked listening with a fresh
 * turn.
 */
package app.voice

import androidx.compose.runtime.MutableState
import app.agent.AgentController
import app.plugin.PluginManager
import app.speech.SpeechRecognizer
import app.audio.AudioCapture
import android.content.Context
import android.content.Intent
import com.torlano.app.platform.android.MicKeepAliveService

class KeepAliveStartJob(
    val recorder: AudioCapture,
    val proc: SpeechRecognizer,
    val session: PluginManager,
    val controller: AgentController,
    val listening: MutableState<Boolean>,
    val autoListen: MutableState<Boolean>,
    val transcript: MutableState<String>,
    val inputText: MutableState<String>,
    val appContext: Context,
    val status: MutableState<String>
) {

    suspend fun run() {
        kotlinx.coroutines.delay(300)
        // 先停掉手动聆听，再切换到自动聆听
        if (listening.value) { listening.value = false; recorder.stop(); proc.stop() }
        val store = session.aiService
        val p = store.loadSettings()
        autoListen.value = true
        session.callStore.value = true
        transcript.value = ""
        inputText.value = ""
        val vadK = p.asrModel
        // The recognizer starts before capture, in the same order as the other listening jobs.
        proc.start(vadK)
        recorder.start()
        // A failure to start the foreground service is swallowed, so listening still proceeds
        // without it.
        runCatching {
            appContext.startForegroundService(
                Intent(appContext, MicKeepAliveService::class.java)
            )
        }
        controller.listening = true
        controller.resetTurn()
        status.value = "自动聆听中 · 说话即回答"
    }
}
