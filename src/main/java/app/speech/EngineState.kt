package app.speech

import app.audio.AudioCapture
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Text gathered while the talk button is held. */
data class HoldState(val committedWhileHolding: String = "", val partialText: String = "")

/** Where the hold-to-talk preview is shown. */
fun interface ChatVoiceHoldUi {
    fun refreshChatVoiceHoldPreview(state: HoldState, listening: Boolean)
}

/**
 * The voice screen's speech engine: runs the microphone while listening and feeds its PCM to
 * [recognizer], whose texts it passes on. It is the one recogniser the screen holds (also under the
 * name [SpeechEngine]).
 */
class EngineState(
    val ui: ChatVoiceHoldUi,
    val recognizer: SpeechRecognizer,
) : SpeechRecognizer by recognizer {

    class Phase {
        @Volatile var isListening = false
    }

    val phase = Phase()
    val holdState = AtomicReference(HoldState())

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Microphone level (0..1) of the last chunk read. */
    val level = MutableStateFlow(0f)

    @Volatile private var lastSpeechAt = 0L
    @Volatile private var model = ""

    private val capture = AudioCapture(
        onAmplitude = { v ->
            level.value = v
            if (v >= SPEECH_LEVEL) lastSpeechAt = System.currentTimeMillis()
        },
        onPcm = { recognizer.feedPcm(it) },
    )

    val partialText: StateFlow<String> get() = recognizer.partialTextFlow
    val finalText: StateFlow<String> = recognizer.finalTextFlow.map { it.orEmpty() }.stateIn(scope, SharingStarted.Eagerly, "")

    override val isRecording: Boolean get() = capture.state.value.isCapturing

    override fun start(model: String) {
        this.model = model
        recognizer.beginSession(model)
        phase.isListening = true
        capture.start()
    }

    /** Stops the microphone; what was heard so far is still recognised. */
    override fun stop() {
        phase.isListening = false
        capture.stop()
        level.value = 0f
        recognizer.finishSession()
    }

    override fun restart() {
        stop()
        start(model)
    }

    override fun resumeListening() {
        recognizer.clearFinalText()
        if (!phase.isListening) start(model)
    }

    /** True when the microphone heard a voice within the last 800 ms. */
    override fun isSpeechDetected(): Boolean = System.currentTimeMillis() - lastSpeechAt < 800

    override fun close() {
        phase.isListening = false
        capture.stop()
        recognizer.close()
        scope.cancel()
    }

    private companion object {
        /** The level at which SenseVoice's VAD takes a chunk for speech. */
        const val SPEECH_LEVEL = 0.018f
    }
}

/** The name the voice screen uses for the engine. */
typealias SpeechEngine = EngineState
