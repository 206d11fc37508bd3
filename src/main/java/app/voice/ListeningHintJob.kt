/*
 * After 150 ms, starts a manual listening session: it starts the recognizer with the configured
 * ASR model and then audio capture. It marks the controller listening with a reset turn, sets the
 * shared listening flag and shows a hint. Unlike the keep-alive start, it leaves auto-listen
 * untouched.
 */
package app.voice

import androidx.compose.runtime.MutableState
import app.agent.AgentController
import app.audio.AudioCapture
import app.plugin.PluginManager
import app.speech.SpeechRecognizer
import kotlinx.coroutines.delay

class ListeningHintJob(
    val session: PluginManager,
    val proc: SpeechRecognizer,
    val recorder: AudioCapture,
    val controller: AgentController,
    val status: MutableState<Boolean>,
    val hint: MutableState<String>
) {

    suspend fun run() {
        delay(150)
        val p = session.aiService.loadSettings()
        proc.start(p.asrModel)
        recorder.start()
        controller.listening = true
        controller.resetTurn()
        status.value = true
        hint.value = "聆听中，请说话…"
    }
}
