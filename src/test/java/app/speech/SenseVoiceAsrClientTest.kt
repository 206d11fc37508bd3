/*
 * Runs SenseVoiceAsrClient against a local HTTP server on a free port. The server records the PCM
 * size of each WAV it receives and answers with a text naming that size, so a test can tell where
 * the client cut each utterance. The client reads its endpoint from a settings lambda and passes
 * each final text to a callback that fills results. Tests feed 100 ms chunks, loud or quiet, then
 * poll results for up to ten seconds.
 */
package app.speech

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SenseVoiceAsrClientTest {
    /** PCM bytes of each WAV the ASR endpoint received, in arrival order. */
    private val received: MutableList<Int> = Collections.synchronizedList(ArrayList())
    @Volatile private var slowFirst = false

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/audio/transcriptions") { ex ->
            val body = ex.requestBody.readBytes()
            // Scans for the RIFF marker, so any bytes before the WAV in the request body are
            // skipped.
            val riff = (0..body.size - 4).first { body[it] == 'R'.code.toByte() && String(body, it, 4, Charsets.ISO_8859_1) == "RIFF" }
            // In the standard 44-byte WAV header, the data chunk's size field starts 40 bytes
            // after RIFF. It is read as a little-endian 32-bit integer.
            val d = riff + 40
            val len = (body[d].toInt() and 0xff) or ((body[d + 1].toInt() and 0xff) shl 8) or
                ((body[d + 2].toInt() and 0xff) shl 16) or ((body[d + 3].toInt() and 0xff) shl 24)
            // Read before the size is added, so only the first request of a test can be delayed.
            val first = received.isEmpty()
            received += len
            if (slowFirst && first) Thread.sleep(600)
            // The expected texts lack the leading tags, so the client has to strip them before
            // reporting.
            val out = "{\"text\":\"<|zh|><|NEUTRAL|>听到${len}字节\"}".toByteArray()
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        start()
    }

    private val results: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val asr = SenseVoiceAsrClient({ mapOf("endpoint" to "http://127.0.0.1:${server.address.port}") }) { results += it }

    @After
    fun close() {
        asr.close()
        server.stop(0)
    }

    /** 100 ms of 16 kHz 16-bit PCM at a constant amplitude. */
    private fun chunk(amplitude: Int) = ByteArray(3200) { if (it % 2 == 0) (amplitude and 0xff).toByte() else (amplitude shr 8).toByte() }
    private val loud = chunk(3000) // level 0.09
    private val quiet = chunk(100) // level 0.003

    private fun awaitResults(n: Int) {
        val end = System.currentTimeMillis() + 10_000
        while (results.size < n && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test
    fun utteranceEndsAfter700msOfSilenceAndComesBackAsFinalText() {
        asr.beginSession("")
        repeat(5) { asr.feedPcm(quiet) } // no speech yet: nothing buffered
        repeat(3) { asr.feedPcm(loud) }
        repeat(10) { asr.feedPcm(quiet) }
        awaitResults(1)
        // 3 loud chunks + the 7 quiet ones that make 700 ms of silence.
        assertEquals(listOf(10 * 3200), received)
        assertEquals("听到32000字节", asr.finalTextFlow.value)
        assertEquals(listOf("听到32000字节"), results)
    }

    @Test
    fun utteranceIsCutAt640KB() {
        asr.beginSession("")
        // 201 chunks would be 643,200 bytes. The 200th chunk reaches exactly 640,000, which is
        // sent, and the 201st starts the next utterance.
        repeat(201) { asr.feedPcm(loud) }
        awaitResults(1)
        assertEquals(listOf(640_000), received)
        // The chunk after the cut opens the next utterance, sent when the session finishes.
        asr.finishSession()
        awaitResults(2)
        assertEquals(listOf(640_000, 3200), received)
    }

    @Test
    fun utteranceIsCutAfter8Seconds() {
        asr.beginSession("")
        asr.feedPcm(loud)
        // The gap passes eight seconds, so the second chunk closes the utterance: 2 × 3200 = 6400
        // bytes.
        Thread.sleep(8_050)
        asr.feedPcm(loud)
        awaitResults(1)
        assertEquals(listOf(6400), received)
    }

    @Test
    fun anEarlierUtteranceIsKeptWhenALaterOneStartsFirst() {
        // The first utterance, 2 loud plus 7 quiet chunks = 28,800 bytes, gets a delayed reply.
        // The last loud chunk is sent by finishSession and can be answered first.
        slowFirst = true
        asr.beginSession("")
        repeat(2) { asr.feedPcm(loud) }
        repeat(7) { asr.feedPcm(quiet) }
        Thread.sleep(100)
        asr.feedPcm(loud)
        asr.finishSession()
        awaitResults(2)
        // Compared as a set because the replies may arrive in either order; the size check rules
        // out a duplicate.
        assertEquals(setOf("听到28800字节", "听到3200字节"), results.toSet())
        assertTrue(results.size == 2)
    }
}
