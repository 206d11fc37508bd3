package app.voice

import K.Z0_2
import K.d0_2
import app.audio.AudioCapture
import app.plugin.AppServices
import app.speech.SpeechRecognizer

class IdlePromptJob(
    val session: AppServices,
    val proc: SpeechRecognizer,
    val recorder: AudioCapture,
    val textState: Z0_2,
    val hint: d0_2
) {

    suspend fun run() {
        val p = session.getAiService().settings()
        proc.start(p.asrModel)
        recorder.start()
        // The wake word comes from textState, and a non-String value throws ClassCastException.
        hint.value = "待机 · 喊「" + (textState.value as String) + "」唤醒我"
    }
}
