package api

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The app's one HTTP client (the container's `httpClient`), over OkHttp: plain GET and POST that
 * return the body text, and a streamed POST that hands each line of the body on as it arrives.
 */
class LlmClient2(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build(),
) {
    suspend fun get(url: String, headers: Map<String, String> = emptyMap()): Result<String> =
        execute(request(url, headers).get().build())

    suspend fun post(url: String, headers: Map<String, String>, body: String): Result<String> =
        execute(request(url, headers).post(body.toRequestBody(contentType(headers))).build())

    /** POSTs [body] and calls [onData] with every line of the response body, in order. */
    suspend fun postStreamed(
        url: String,
        headers: Map<String, String>,
        body: String,
        onData: (String) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val req = request(url, headers).post(body.toRequestBody(contentType(headers))).build()
            val call = client.newCall(req)
            // A cancelled caller (a turn cut short) cancels the call, which ends the blocking read.
            launch(start = CoroutineStart.UNDISPATCHED) { try { awaitCancellation() } finally { call.cancel() } }
            call.execute().use { res ->
                if (!res.isSuccessful) throw IOException("HTTP ${res.code}: ${res.body?.string().orEmpty().take(500)}")
                val source = res.body?.source() ?: return@use
                while (isActive) {
                    val line = source.readUtf8Line() ?: break
                    onData(line)
                }
            }
        }.also { coroutineContext.cancelChildren() }
    }

    private fun request(url: String, headers: Map<String, String>): Request.Builder =
        Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }

    private fun contentType(headers: Map<String, String>) =
        (headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value ?: "application/json; charset=utf-8")
            .toMediaTypeOrNull()

    private suspend fun execute(req: Request): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty()
                if (!res.isSuccessful) throw IOException("HTTP ${res.code}: ${text.take(500)}")
                text
            }
        }
    }
}
