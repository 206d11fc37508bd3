package app.chat

import api.LlmClient2
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.Collections
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient

/**
 * A Doubao V3 unidirectional SSE endpoint on 127.0.0.1 for the tests. Its audio is the request
 * text's UTF-8 bytes, sent as two base64 chunks and closed by code 20000000; [errorCode] makes it
 * answer with that error instead.
 */
class TtsSseServer : AutoCloseable {
    val texts: MutableList<String> = Collections.synchronizedList(ArrayList())
    val apiKeys: MutableList<String?> = Collections.synchronizedList(ArrayList())
    @Volatile var errorCode: Int? = null
    /** While set, each answer waits for it to open. */
    @Volatile var hold: java.util.concurrent.CountDownLatch? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/v3/tts/unidirectional/sse") { ex ->
            val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
            val text = body["req_params"]!!.jsonObject["text"]!!.jsonPrimitive.content
            texts += text
            hold?.await()
            apiKeys += ex.requestHeaders.getFirst("X-Api-Key")
            val b = text.toByteArray()
            val b64 = { part: ByteArray -> Base64.getEncoder().encodeToString(part) }
            val sse = errorCode?.let { "data: {\"code\":$it,\"message\":\"quota exceeded\"}\n\n" }
                ?: ("data: {\"code\":0,\"data\":\"${b64(b.copyOfRange(0, b.size / 2))}\"}\n\n" +
                    "data: {\"code\":0,\"data\":\"${b64(b.copyOfRange(b.size / 2, b.size))}\"}\n\n" +
                    "data: {\"code\":20000000,\"message\":\"ok\",\"data\":null}\n\n" +
                    "data: {\"code\":0,\"data\":\"${b64("after end".toByteArray())}\"}\n\n")
            val out = sse.toByteArray()
            ex.responseHeaders.add("Content-Type", "text/event-stream")
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        start()
    }

    /** The app's HTTP client, its requests sent to this server instead of the TTS host. */
    fun httpClient(): LlmClient2 = LlmClient2(
        OkHttpClient.Builder().addInterceptor { chain ->
            val r = chain.request()
            val url = r.url.newBuilder().scheme("http").host("127.0.0.1").port(server.address.port).build()
            chain.proceed(r.newBuilder().url(url).build())
        }.build()
    )

    override fun close() = server.stop(0)
}
