package api

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * An OpenAI-compatible /chat/completions endpoint on 127.0.0.1 for the tests. [reply] turns each
 * request body into what is sent back: the payloads of a streamed answer (each sent as an SSE
 * "data:" line, then "data: [DONE]"), or with [streamed] false one plain JSON body.
 */
class ChatCompletionsServer(
    var streamed: Boolean = true,
    var reply: (JsonObject) -> List<String>,
) : AutoCloseable {
    val requests: MutableList<JsonObject> = Collections.synchronizedList(ArrayList())
    val authorizations: MutableList<String?> = Collections.synchronizedList(ArrayList())

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
            requests += body
            authorizations += ex.requestHeaders.getFirst("Authorization")
            val parts = reply(body)
            if (!ex.requestURI.path.endsWith("/chat/completions")) {
                ex.sendResponseHeaders(404, -1)
            } else if (!streamed) {
                val out = parts.joinToString("").toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(200, out.size.toLong())
                ex.responseBody.use { it.write(out) }
            } else {
                ex.responseHeaders.add("Content-Type", "text/event-stream")
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.use { out ->
                    for (p in parts + "[DONE]") {
                        out.write("data: $p\n\n".toByteArray())
                        out.flush()
                    }
                }
            }
            ex.close()
        }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    override fun close() = server.stop(0)

    companion object {
        /** One streamed chunk whose delta is [delta] (a JSON object text). */
        fun chunk(delta: String, finish: String? = null): String =
            """{"id":"c","choices":[{"index":0,"delta":$delta,"finish_reason":${finish?.let { "\"$it\"" } ?: "null"}}]}"""

        fun text(s: String): String = chunk("""{"content":${JsonPrimitive(s)}}""")
    }
}
