package app.voice

import K.d0_2
import app.agent.AgentController
import app.audio.AudioCapture
import app.plugin.AppServices
import app.speech.SpeechRecognizer
import kotlinx.coroutines.delay

class ListeningHintJob(
    val session: AppServices,
    val proc: SpeechRecognizer,
    val recorder: AudioCapture,
    val controller: AgentController,
    val status: d0_2,
    val hint: d0_2
) {

    suspend fun run() {
        delay(150)
        val p = session.getAiService().settings()
        // The recognizer gets the current ASR model before the recorder starts feeding it audio.
        proc.start(p.asrModel)
        recorder.start()
        controller.resetTurn()
        setFlag(status, true)
        hint.value = "聆听中，请说话…"
    }
}
