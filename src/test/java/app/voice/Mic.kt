package app.voice

import java.io.File
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The microphone under Robolectric: every AudioRecord the app opens reads from here, in real time
 * (100 ms of 16 kHz mono PCM per 100 ms), silence unless a clip is playing. [say] plays a clip to
 * the records open; one opened while it plays hears the rest of it.
 */
object Mic {
    @Volatile private var clip = ByteArray(0)
    @Volatile private var clipId = 0
    /** How far into the clip the records have read: where one opened now starts. */
    @Volatile private var heardTo = 0

    @Volatile private var on = true

    fun install() {
        on = true
        clip = ByteArray(0)
        // The provider is asked on every read, so each record's place in the clip is kept by record.
        val sources = java.util.Collections.synchronizedMap(java.util.WeakHashMap<android.media.AudioRecord, ShadowAudioRecord.AudioRecordSource>())
        ShadowAudioRecord.setSourceProvider { record ->
            sources.getOrPut(record) { object : ShadowAudioRecord.AudioRecordSource {
                // A record first read while a clip plays hears it from where it has got to, as a
                // microphone opened mid-sentence would; one read after the clip hears silence.
                var seen = clipId
                var pos = heardTo
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    if (!on) return -1
                    Thread.sleep(sizeInBytes / 32L)
                    if (seen != clipId) { seen = clipId; pos = 0 }
                    val src = clip
                    for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = if (pos + i < src.size) src[pos + i] else 0
                    pos += sizeInBytes
                    if (seen == clipId && pos > heardTo) heardTo = pos
                    return sizeInBytes
                }
            } }
        }
    }

    /**
     * Unplugs the microphone: every read fails, so the capture threads the test's app left running
     * (its recogniser outlives the activity) end, and write nothing into the next test.
     */
    fun unplug() {
        on = false
        val deadline = System.nanoTime() + 2_000_000_000L
        while (Thread.getAllStackTraces().keys.any { it.name == "AudioCapture" && it.isAlive } && System.nanoTime() < deadline) Thread.sleep(20)
    }

    /** Plays [pcm] (16 kHz mono 16-bit) to the open records. */
    fun play(pcm: ByteArray) { clip = pcm; heardTo = 0; clipId++ }

    /** Speaks [text] with espeak-ng (resampled by sox to 16 kHz). */
    fun say(text: String) = play(speech(text))

    fun speech(text: String): ByteArray {
        val dir = File("target/mic").apply { mkdirs() }
        val wav = File(dir, "say.wav"); val raw = File(dir, "say.raw")
        exec("espeak-ng", "-w", wav.path, text)
        // Without dither (-D), so the same text gives the same samples each time.
        exec("sox", wav.path, "-D", "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-t", "raw", raw.path)
        return raw.readBytes()
    }

    /** A square wave of [ms] milliseconds whose level (RMS) is [amplitude] (0..1 of full scale). */
    fun tone(ms: Int, amplitude: Float): ByteArray {
        val n = ms * 16
        val out = ByteArray(n * 2)
        for (i in 0 until n) {
            val s = ((if (i / 20 % 2 == 0) 1 else -1) * amplitude * 32767).toInt()
            out[2 * i] = s.toByte(); out[2 * i + 1] = (s shr 8).toByte()
        }
        return out
    }

    private fun exec(vararg cmd: String) {
        check(ProcessBuilder(*cmd).redirectErrorStream(true).start().also { it.inputStream.readBytes() }.waitFor() == 0) { cmd.joinToString(" ") }
    }
}
