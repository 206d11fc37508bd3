/*
 * Puts the assistant on standby by loading settings, starting the recognizer with the configured
 * ASR model, starting audio capture, and showing a hint that names the wake word.
 */
package app.voice

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.audio.AudioCapture
import app.plugin.PluginManager
import app.speech.SpeechRecognizer

class IdlePromptJob(
    val session: PluginManager,
    val proc: SpeechRecognizer,
    val recorder: AudioCapture,
    val textState: State<String>,
    val hint: MutableState<String>
) {

    suspend fun run() {
        val p = session.aiService.loadSettings()
        proc.start(p.asrModel)
        recorder.start()
        // The wake word comes from textState.
        hint.value = "待机 · 喊「" + textState.value + "」唤醒我"
    }
}
