// Stand-in for the speech-recognition server (POST .../v1/audio/transcriptions, multipart WAV) on
// this machine: it hands the WAV to Debian's pocketsphinx (English model; sox resamples to 16 kHz)
// and answers {"text": ...} with what pocketsphinx heard.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.Collections
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object AsrStub : StubRoute {
    /** The transcripts returned, oldest first, for tests to read. */
    val transcripts: MutableList<String> = Collections.synchronizedList(mutableListOf())

    override fun handle(ex: HttpExchange, host: String, path: String): Boolean {
        if (ex.requestMethod != "POST" || !path.endsWith("/v1/audio/transcriptions")) return false
        val body = ex.requestBody.readBytes()
        val start = indexOf(body, "RIFF".toByteArray())
        if (start < 0) return true.also { StubServers.send(ex, 400, """{"error":"no wav file"}""") }
        // The file part ends at the multipart boundary the request names (the samples may hold "\r\n--").
        val boundary = ("\r\n--" + ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=")).toByteArray()
        val end = indexOf(body, boundary, start).let { if (it < 0) body.size else it }
        val dir = File(System.getProperty("java.io.tmpdir"), "asr-stub").apply { mkdirs() }
        val wav = File.createTempFile("asr-in", ".wav", dir).apply { writeBytes(body.copyOfRange(start, end)) }
        val wav16 = File(dir, wav.name.replace(".wav", "-16k.wav"))
        val text = runCatching {
            run("sox", wav.path, "-r", "16000", "-c", "1", "-b", "16", wav16.path)
            run("pocketsphinx_continuous", "-infile", wav16.path, "-logfn", "/dev/null").trim()
        }.getOrDefault("")
        wav.delete(); wav16.delete()
        transcripts += text
        StubServers.send(ex, 200, buildJsonObject { put("text", text) }.toString())
        return true
    }

    private fun run(vararg cmd: String): String {
        val p = ProcessBuilder(*cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        return p.inputStream.readBytes().toString(Charsets.UTF_8).also { p.waitFor() }
    }

    private fun indexOf(data: ByteArray, pat: ByteArray, from: Int = 0): Int {
        outer@ for (i in from..data.size - pat.size) {
            for (j in pat.indices) if (data[i + j] != pat[j]) continue@outer
            return i
        }
        return -1
    }
}
