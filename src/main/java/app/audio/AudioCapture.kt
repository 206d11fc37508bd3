package app.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.concurrent.thread
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the microphone is being read. */
data class CaptureState(val isCapturing: Boolean = false)

/**
 * The microphone: 16 kHz mono 16-bit PCM read in 100 ms chunks on its own thread. Each chunk's
 * level (RMS, 0..1) goes to [onAmplitude] and the chunk itself to [onPcm]; [onStop] runs when a
 * running capture is stopped.
 */
class AudioCapture(
    private val onAmplitude: (Float) -> Unit,
    private val onPcm: (ByteArray) -> Unit = {},
    private val onStop: () -> Unit = {},
) {
    private val _state = MutableStateFlow(CaptureState())
    val state: StateFlow<CaptureState> = _state.asStateFlow()

    @Volatile private var reader: Thread? = null

    /** Opens the microphone (needs RECORD_AUDIO); does nothing while already capturing or when it cannot open. */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun start() {
        if (reader != null) return
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, CHUNK_BYTES * 2),
            )
        }.getOrNull() ?: return
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return
        }
        record.startRecording()
        _state.value = CaptureState(true)
        // Started only once it is the reader, or it could find reader unset and end at once.
        val t = thread(start = false, name = "AudioCapture") {
            val buf = ByteArray(CHUNK_BYTES)
            try {
                while (reader === Thread.currentThread()) {
                    val n = record.read(buf, 0, buf.size)
                    if (n <= 0) break
                    val chunk = buf.copyOf(n)
                    onAmplitude(level(chunk))
                    onPcm(chunk)
                }
            } finally {
                runCatching { record.stop() }
                record.release()
                synchronized(this@AudioCapture) { if (reader === Thread.currentThread()) stop() }
            }
        }
        reader = t
        t.start()
    }

    @Synchronized
    fun stop() {
        reader ?: return
        reader = null
        _state.value = CaptureState(false)
        onStop()
    }

    private fun level(pcm: ByteArray): Float {
        var sum = 0.0
        var i = 0
        while (i + 1 < pcm.size) {
            val s = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xff)).toShort().toDouble()
            sum += s * s
            i += 2
        }
        return (sqrt(sum / maxOf(1, pcm.size / 2)) / 32768.0).toFloat().coerceIn(0f, 1f)
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val CHUNK_BYTES = 3_200
    }
}
