// Stand-in for the streamed TTS endpoint (POST /api/v3/tts/unidirectional/sse) on this machine: it
// hands the text to Debian's espeak-ng for the audio and streams it back as SSE events, each with
// a base64 audio chunk (code 0), then the end event (code 20000000). A missing key is refused.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.util.Base64
import java.util.Collections
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object TtsStub : StubRoute {
    /** The texts synthesised, oldest first, for tests to read. */
    val texts: MutableList<String> = Collections.synchronizedList(mutableListOf())

    override fun handle(ex: HttpExchange, host: String, path: String): Boolean {
        if (!path.endsWith("/api/v3/tts/unidirectional/sse")) return false
        val req = Json.parseToJsonElement(StubServers.body(ex)).jsonObject["req_params"]?.jsonObject
        val text = req?.get("text")?.jsonPrimitive?.contentOrNull.orEmpty()
        val voice = req?.get("speaker")?.jsonPrimitive?.contentOrNull.orEmpty()
        StubServers.startStream(ex)
        fun event(code: Int, data: String? = null, message: String? = null) = StubServers.sse(ex, buildJsonObject {
            put("code", code); data?.let { put("data", it) }; message?.let { put("message", it) }
        }.toString())
        if (ex.requestHeaders.getFirst("X-Api-Key").isNullOrBlank()) {
            event(45000010, message = "missing api key"); return true
        }
        val audio = runCatching {
            val p = ProcessBuilder("espeak-ng", "--stdout", "-v", if (voice.contains("en_")) "en" else "cmn", text)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            p.inputStream.readBytes().also { p.waitFor() }
        }.getOrNull()
        if (audio == null || audio.isEmpty()) {
            event(55000000, message = "synthesis failed"); return true
        }
        texts += text
        audio.toList().chunked(8192).forEach { event(0, Base64.getEncoder().encodeToString(it.toByteArray())) }
        event(20000000)
        return true
    }
}
