/*
 * Turns text into speech by posting a JSON request to a streaming TTS endpoint and parsing the
 * server-sent events it returns into decoded audio chunks. streamSynthesis first checks the key
 * and text, then builds headers and a body, and feeds each received line to onData. onData joins
 * the data lines of one event until a blank line and passes the event to the local handleSse. The
 * local state finished, receivedAudio, streamError and pending is shared by handleSse, onData and
 * the closing mapCatching, and once finished is set no further event is processed.
 * synthesizeToBytes wraps streamSynthesis and collects every chunk into one buffer.
 */
package app.chat

import api.LlmClient2
import config.EngineConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Base64
import java.util.UUID

/**
 * 豆包 V3 单向流式 TTS，走 SSE（`POST .../v3/tts/unidirectional/sse`）。
 *
 * 协议：每个 SSE event 的 `data` 是一个 JSON 对象，其中 `data` 字段为 base64 编码的音频分片，
 * `code == 0` 表示非末尾包、`code == 20000000` 表示合成结束。
 * 复用 [LlmClient2] 的流式请求。
 */
class TtsStreamClient(private val httpClient: LlmClient2) {

    private val json = Json { ignoreUnknownKeys = true }

    /** 一次性合成，返回合并后的音频字节（如 MP3）。 */
    suspend fun synthesizeToBytes(
        config: EngineConfig,
        text: String,
        speaker: String?,
    ): Result<ByteArray> {
        val buffer = ByteArrayOutputStream()
        // The buffer is returned only on success; on failure, map passes the failure through and
        // any partial bytes are dropped.
        return streamSynthesis(config, text, speaker) { chunk -> buffer.write(chunk) }
            .map { buffer.toByteArray() }
    }

    /** 流式合成，每个音频分片通过 [onAudioChunk] 回调（用于边收边播）。 */
    suspend fun streamSynthesis(
        config: EngineConfig,
        text: String,
        speaker: String?,
        onAudioChunk: (ByteArray) -> Unit,
    ): Result<Unit> {
        if (config.ttsApiKey.isBlank()) {
            return Result.failure(IllegalStateException("豆包 TTS 未配置：请填写新版 API Key"))
        }
        if (text.isBlank()) return Result.failure(IllegalStateException("合成文本为空"))
        // 单次请求文本上限 2000 字。
        if (text.length > 2000) {
            return Result.failure(IllegalStateException("合成文本过长（${text.length} 字，单次上限 2000 字）"))
        }

        // A null or blank speaker falls back to the configured default voice, and a blank default
        // falls back to a fixed voice id.
        val finalSpeaker = speaker.takeIf { !it.isNullOrBlank() }
            ?: config.defaultVoice.ifBlank { "zh_female_vv_uranus_bigtts" }

        // A new random request id is generated on every call.
        val headers = mapOf(
            "Content-Type" to "application/json",
            "X-Api-Key" to config.ttsApiKey.trim(),
            "X-Api-Resource-Id" to config.resourceId.ifBlank { "seed-tts-2.0" },
            "X-Api-Request-Id" to UUID.randomUUID().toString(),
        )
        val body = buildJsonObject {
            putJsonObject("user") { put("uid", "client-user") }
            putJsonObject("req_params") {
                put("speaker", finalSpeaker)
                putJsonObject("audio_params") {
                    put("format", "mp3")
                    put("sample_rate", 24000)
                }
                put("text", text)
                put("use_v3_tts", true)
            }
        }.toString()

        var finished = false
        var receivedAudio = false
        var streamError: String? = null
        val pending = StringBuilder()

        // 单一 SSE 解析状态机（被数据回调与结束处 flush 共用）。
        // 音频用流式 onAudioChunk 消费，完整字节由调用方在 onAudioChunk 里累积。
        // 流终结（结束包或错误）后置 finished，之后的事件全部忽略。
        fun handleSse(sse: String) {
            // Blank events, and every event after an end packet or an error, are ignored.
            if (sse.isBlank() || finished) return
            val event = runCatching { json.parseToJsonElement(sse).jsonObject }.getOrNull()
            if (event == null) {
                streamError = "SSE 数据解析失败: ${sse.take(120)}"
                finished = true
                return
            }
            // A missing or non-integer code gives null and takes the error branch; for example,
            // with no message field the error reads "错误码 null".
            val code = event["code"]?.let { runCatching { it.jsonPrimitive.intOrNull }.getOrNull() }
            when (code) {
                0 -> {
                    val dataB64 = event["data"]?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }
                    // A code-0 event with a missing or blank data field carries no audio and is
                    // skipped without an error.
                    if (!dataB64.isNullOrBlank()) {
                        val chunk = runCatching { Base64.getDecoder().decode(dataB64) }.getOrNull()
                        if (chunk == null) {
                            streamError = "音频 base64 解码失败（数据可能已损坏）"
                            finished = true
                        } else {
                            // This is set only after a successful decode, so a stream made only of
                            // empty packets ends in the "no audio" failure.
                            receivedAudio = true
                            onAudioChunk(chunk)
                        }
                    }
                }
                20000000 -> finished = true // 合成结束
                else -> {
                    streamError = event["message"]?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }
                        ?.takeIf { it.isNotBlank() } ?: "错误码 $code"
                    finished = true
                }
            }
        }

        // 累积一个事件的 data 行，遇到空行时交给 handleSse。
        val onData: (String) -> Unit = { line ->
            if (!finished) {
                if (line.isBlank()) {
                    if (pending.isNotEmpty()) {
                        handleSse(pending.toString())
                        pending.setLength(0)
                    }
                } else if (line.startsWith("data:")) {
                    // The data lines of one event are trimmed and joined with no separator, so
                    // "data: {\"a\"" followed by "data: :1}" becomes {"a":1}.
                    pending.append(line.removePrefix("data:").trim())
                }
            }
        }

        // A failure from postStreamed passes through unchanged, while exceptions thrown inside
        // mapCatching become the returned failure.
        return httpClient.postStreamed(
            url = "https://openspeech.bytedance.com/api/v3/tts/unidirectional/sse",
            headers = headers,
            body = body,
            onData = onData,
        ).mapCatching {
            // 流结束时把尚未处理的最后一个事件再交给 handleSse。
            if (!finished && pending.isNotEmpty()) {
                // A last event that no blank line follows would otherwise never be parsed.
                handleSse(pending.toString())
                pending.setLength(0)
            }
            // SSE 层可能已解析出错误事件：抛出携带具体错误码/消息的异常
            streamError?.let { msg -> throw IOException("豆包 TTS 失败: $msg") }
            // This runs after the streamError check, so a parse, decode or server error takes
            // precedence over the empty-audio message.
            if (!receivedAudio) throw IOException("豆包 TTS 未返回音频数据")
        }
    }
}
