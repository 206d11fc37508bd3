/*
 * Sends a speech session's 16 kHz mono 16-bit PCM to a flash recognition endpoint, once as a
 * cumulative preview for about every 32,000 new bytes and once whole when the session finishes,
 * and exposes the returned texts and failures as state flows. feedPcm and finishSession copy the
 * shared buffer under lock into previewChannel and finalChannel. Each session gets a new id from
 * beginSession, and requestFinal and requestPreview drop results whose id no longer matches.
 * recognize wraps the PCM in a WAV header, base64-encodes it into a JSON body and reads
 * result.text from the reply.
 */
package app.speech

import api.LlmClient2
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The big-model ASR engine (Volcengine flash recognition): the PCM of a session is sent whole when
 * the session finishes ([finalChannel] -> [requestFinal]) and, while it grows, about once a second
 * as a preview ([previewChannel] -> [requestPreview]). [keys] gives the voice key (`voiceApiKey`)
 * and optionally the resource id (`asrResourceId`).
 */
class AsrClient(
    private val httpClient: LlmClient2,
    private val keys: () -> Map<String, String>,
) : SpeechRecognizer {
    /**
     * Lets the reply carry fields beyond result.text without failing the parse.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * With SupervisorJob, one failing worker does not cancel the scope or the other worker.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Unlimited, so no finished session's audio is dropped while an earlier one is still being
     * recognised.
     */
    val finalChannel = Channel<ByteArray>(Channel.UNLIMITED)
    /**
     * Conflated: a slow consumer only ever sees the newest cumulative snapshot, and older previews
     * are discarded.
     */
    val previewChannel = Channel<ByteArray>(Channel.CONFLATED)

    /** Id of the current session; results of an older one are dropped. */
    @Volatile var session = 0L
        private set

    private val _partialText = MutableStateFlow("")
    override val partialTextFlow: StateFlow<String> = _partialText.asStateFlow()
    private val _finalText = MutableStateFlow<String?>(null)
    override val finalTextFlow: StateFlow<String?> = _finalText.asStateFlow()
    private val _errorText = MutableStateFlow<String?>(null)
    override val errorFlow: StateFlow<String?> = _errorText.asStateFlow()

    /** PCM is fed from outside. */
    override val isRecording: Boolean get() = false

    /**
     * Guards buffer, previewedBytes and the session increments, which feedPcm, finishSession and
     * beginSession reach from different threads.
     */
    private val lock = Any()
    private val buffer = ByteArrayOutputStream()
    /**
     * Buffer size at the last preview, so a preview is sent only after PREVIEW_STEP new bytes.
     */
    private var previewedBytes = 0
    private var workers: List<Job> = emptyList()

    override suspend fun checkConfig(baseUrl: String) {
        if (keys()["voiceApiKey"].isNullOrBlank()) _errorText.value = "语音识别 Key 未配置"
    }

    /**
     * The reset, the cancelling of the old workers and the id bump happen in one locked step, so
     * bytes fed afterwards belong only to the new session; the new workers are handed this id.
     */
    override fun beginSession(baseUrl: String) {
        val sid = synchronized(lock) {
            buffer.reset()
            previewedBytes = 0
            workers.forEach { it.cancel() }
            ++session
        }
        _partialText.value = ""
        _finalText.value = null
        _errorText.value = null
        workers = listOf(scope.launch { persistBytes(sid) }, scope.launch { persistBytesSafe(sid) })
    }

    override fun feedPcm(pcm: ByteArray) {
        synchronized(lock) {
            buffer.write(pcm)
            // With 3,200-byte chunks, the tenth chunk makes the size 32,000, and 32,000 - 0 >=
            // 32,000 sends all 32,000 bytes; the next preview comes at 64,000, and again it
            // carries the whole buffer, not the difference.
            if (buffer.size() - previewedBytes >= PREVIEW_STEP) {
                previewedBytes = buffer.size()
                previewChannel.trySend(buffer.toByteArray())
            }
        }
    }

    override fun finishSession() {
        // The snapshot and the reset share one lock, so PCM fed right after goes into an empty
        // buffer; an empty session queues nothing.
        val all = synchronized(lock) { buffer.toByteArray().also { buffer.reset(); previewedBytes = 0 } }
        if (all.isNotEmpty()) finalChannel.trySend(all)
    }

    /**
     * The session id is left unchanged, so results already in flight for this session can still
     * land.
     */
    override fun resetSession() {
        synchronized(lock) {
            buffer.reset()
            previewedBytes = 0
        }
        _partialText.value = ""
    }

    override fun clearFinalText() {
        _finalText.value = null
    }

    override fun clearError() {
        _errorText.value = null
    }

    override fun close() {
        synchronized(lock) {
            // The bump makes every pending request fail the sid check, so its late results are
            // ignored.
            session++
            buffer.reset()
        }
        workers.forEach { it.cancel() }
        _finalText.value = null
        _errorText.value = null
    }

    suspend fun requestFinal(bytes: ByteArray, sid: Long) {
        // A blank result is dropped; otherwise it becomes both the partial and the final text.
        recognize(bytes, 0).onSuccess { text ->
            if (sid != session || text.isBlank()) return
            _partialText.value = text
            _finalText.value = text
        }.onFailure {
            if (sid == session) _errorText.value = "语音识别失败：${it.message ?: "网络异常"}"
        }
    }

    suspend fun requestPreview(bytes: ByteArray, sid: Long) {
        // getOrThrow hands a failure to the caller as an exception rather than to errorFlow.
        val text = recognize(bytes, 2).getOrThrow()
        if (sid == session && text.isNotBlank()) _partialText.value = text
    }

    /** [userKind] is the SettingsBuilder kind that fills the `user` object (0 final, 2 preview). */
    private suspend fun recognize(pcm: ByteArray, userKind: Int): Result<String> {
        // The keys are read on each call, so a changed key takes effect on the next request.
        val k = keys()
        val key = k["voiceApiKey"].orEmpty().trim()
        // A blank key fails at once, with no request made.
        if (key.isBlank()) return Result.failure(IllegalStateException("语音识别 Key 未配置"))
        val headers = mapOf(
            "Content-Type" to "application/json",
            "X-Api-Key" to key,
            "X-Api-Resource-Id" to k["asrResourceId"].orEmpty().ifBlank { "volc.bigasr.auc_turbo" },
            "X-Api-Request-Id" to UUID.randomUUID().toString(),
            "X-Api-Sequence" to "-1",
        )
        // The user and request objects come from SettingsBuilder kinds k and k+1: 0 and 1 for the
        // final request, 2 and 3 for a preview.
        val body = buildJsonObject {
            putJsonObject("user") { SettingsBuilder(userKind)(this) }
            putJsonObject("audio") { put("data", Base64.getEncoder().encodeToString(wav(pcm))) }
            putJsonObject("request") { SettingsBuilder(userKind + 1)(this) }
        }.toString()
        // A missing result.text, like a parse error, becomes a failure carrying the first 120
        // characters of the reply.
        return httpClient.post(URL, headers, body).mapCatching { raw ->
            json.parseToJsonElement(raw).jsonObject["result"]?.jsonObject?.get("text")?.jsonPrimitive?.contentOrNull?.trim()
                ?: throw IllegalStateException(raw.take(120))
        }
    }

    /** 16 kHz mono 16-bit PCM behind a 44-byte WAV header. */
    private fun wav(pcm: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(pcm.size + 44)
        fun ascii(s: String) = out.write(s.toByteArray(Charsets.US_ASCII))
        // Writes n bytes little-endian: le(32_000, 4) gives 00 7D 00 00.
        fun le(v: Int, n: Int) = repeat(n) { out.write(v ushr (8 * it) and 0xff) }
        // The RIFF size counts everything after its own field: pcm.size + 44 - 8.
        ascii("RIFF"); le(pcm.size + 36, 4); ascii("WAVE")
        // Chunk size 16, format 1 (PCM), 1 channel, 16,000 Hz, 32,000 bytes per second (16,000 ×
        // 2), block align 2, 16 bits.
        ascii("fmt "); le(16, 4); le(1, 2); le(1, 2); le(16_000, 4); le(32_000, 4); le(2, 2); le(16, 2)
        ascii("data"); le(pcm.size, 4)
        out.write(pcm)
        return out.toByteArray()
    }

    private companion object {
        const val URL = "https://openspeech.bytedance.com/api/v3/auc/bigmodel/recognize/flash"

        /** About one second of 16 kHz 16-bit audio between previews. */
        const val PREVIEW_STEP = 32_000
    }
}
