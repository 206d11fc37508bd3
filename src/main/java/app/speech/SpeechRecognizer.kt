package app.speech

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull

/**
 * A speech recogniser fed with 16 kHz mono 16-bit PCM: one session at a time, its interim text in
 * [partialTextFlow], each recognised utterance in [finalTextFlow], failures in [errorFlow].
 *
 * The voice screen drives it through [start] / [stop] / [restart] / [resumeListening] and reads
 * [finalResults]; for a recogniser that does not record ([isRecording] false) these map onto the
 * session calls, while [EngineState] also runs the microphone.
 */
interface SpeechRecognizer {
    val partialTextFlow: StateFlow<String>
    val finalTextFlow: StateFlow<String?>
    val errorFlow: StateFlow<String?>
    val isRecording: Boolean

    suspend fun checkConfig(baseUrl: String)
    fun beginSession(baseUrl: String)
    fun feedPcm(pcm: ByteArray)
    fun finishSession()
    fun resetSession()
    fun clearFinalText()
    fun clearError()
    fun close()

    fun start(model: String = "") = beginSession(model)

    fun stop() = finishSession()

    fun restart() {
        stop()
        start()
    }

    /** Ready for the next utterance once the last final text has been handled. */
    fun resumeListening() = clearFinalText()

    /** Every final text, as it is recognised. */
    fun finalResults(): Flow<String> = finalTextFlow.filterNotNull().filter { it.isNotBlank() }

    fun isSpeechDetected(): Boolean = partialTextFlow.value.isNotBlank()
}
