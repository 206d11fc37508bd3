package app.audio

import android.content.Context
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File

/**
 * Plays synthesised speech clips (MP3 bytes) one at a time on the main thread. While a clip plays,
 * a [Visualizer] on its audio session reports the level to [onVolume] (through [CaptureListener]),
 * and [onPlaying] tells whether a clip is playing.
 */
open class AudioPlayer(
    private val context: Context,
    val onVolume: (Float) -> Unit = {},
    private val onPlaying: (Boolean) -> Unit = {},
) {
    /** Main-thread handler: [queuePlay], [pause], [resume] and [stop] are posted here. */
    val handler = Handler(Looper.getMainLooper())

    private var player: MediaPlayer? = null
    private var visualizer: Visualizer? = null
    private var clip: File? = null
    private var onDone: (() -> Unit)? = null

    /** Plays [audio]; [onDone] runs once when the clip ends, fails or is stopped. */
    open fun queuePlay(audio: ByteArray, onDone: () -> Unit) {
        finish()
        this.onDone = onDone
        runCatching {
            val file = File.createTempFile("tts", ".mp3", context.cacheDir).apply { writeBytes(audio) }
            clip = file
            val mp = MediaPlayer()
            player = mp
            mp.setOnCompletionListener { finish() }
            mp.setOnErrorListener { _, _, _ -> finish(); true }
            mp.setDataSource(file.absolutePath)
            mp.prepare()
            attachVisualizer(mp.audioSessionId)
            onPlaying(true)
            mp.start()
        }.onFailure {
            Log.w("TorlaNo", "TTS-PLAY failed: ${it.message}")
            finish()
        }
    }

    open fun pause() {
        player?.takeIf { runCatching { it.isPlaying }.getOrDefault(false) }?.pause()
    }

    open fun resume() {
        player?.start()
    }

    /** Stops the clip now; its completion callback still runs. */
    open fun stop() = finish()

    private fun attachVisualizer(sessionId: Int) {
        // Needs RECORD_AUDIO; without it the level simply stays at 0.
        visualizer = runCatching {
            Visualizer(sessionId).apply {
                captureSize = Visualizer.getCaptureSizeRange()[0]
                setDataCaptureListener(CaptureListener(0, this@AudioPlayer), Visualizer.getMaxCaptureRate() / 2, true, false)
                enabled = true
            }
        }.getOrNull()
    }

    private fun finish() {
        visualizer?.let { runCatching { it.enabled = false; it.release() } }
        visualizer = null
        player?.let { runCatching { it.release() } }
        val wasPlaying = player != null
        player = null
        clip?.delete()
        clip = null
        if (wasPlaying) {
            onVolume(0f)
            onPlaying(false)
        }
        val done = onDone
        onDone = null
        done?.invoke()
    }
}

/** The name the container's builder (ServiceFactory) and MusicPlayer use for the player. */
typealias TtsController = AudioPlayer
