/*
 * Sends one chat request to an OpenAI-compatible chat completions endpoint and assembles the
 * streamed reply. streamChat resolves the key, URL and model from EngineConfig, adjusts the
 * temperature, token-limit and thinking fields per provider, then serializes a ChatRequest and
 * hands it to the injected client's postStreamed. Each raw line goes through a callback that
 * strips the "data:" prefix and passes lines mentioning "choices" or "error" to handleLine.
 * handleLine appends content and reasoning, merges tool-call fragments by index and forwards each
 * Delta to onEvent. When the stream ends, leftover buffered text may be parsed once, and the
 * transport result becomes an LlmResponse or a stream error.
 */
package api

import android.util.Log
import config.EngineConfig
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.IOException

/**
 * OpenAI 兼容流式客户端。
 * 支持: DeepSeek, OpenAI, Moonshot, Qwen(百炼), 智谱GLM, MiniMax, 小米MIMO
 */
class LlmClient(private val http: LlmClient2) {

    // Defaults are written (stream = true, a tool's type "function"); null optionals are left out.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

    /**
     * 流式调用，逐 delta 回调，结束返回完整响应。
     */
    suspend fun streamChat(
        config: EngineConfig,
        messages: List<LlmMessage>,
        tools: List<ToolSpec>?,
        onEvent: (Delta) -> Unit
    ): Result<LlmResponse> {
        val provider = config.provider
        // The per-provider key wins and the shared key is the fallback (also for a blank per-provider
        // key). A blank result fails before any request.
        val apiKey = config.apiKeys[provider]?.ifBlank { null } ?: config.apiKey
        if (apiKey.isBlank()) {
            return Result.failure(IllegalStateException("API Key 未配置"))
        }

        // Lowercasing makes provider matching case-insensitive. The URL and model defaults are
        // chosen independently, so a custom baseUrl with a blank model still gets the provider's
        // default model, and an unknown provider falls back to the deepseek defaults.
        val providerKey = provider.lowercase()
        val baseUrl = config.baseUrl.ifBlank {
            when (providerKey) {
                "openai"   -> "https://api.openai.com/v1"
                "qwen"     -> "https://dashscope.aliyuncs.com/compatible-mode/v1"
                "moonshot" -> "https://api.moonshot.cn/v1"
                "mimo"     -> "https://api.xiaomimimo.com/v1"
                "zhipu"    -> "https://open.bigmodel.cn/api/paas/v4"
                "minimax"  -> "https://api.minimax.chat/v1"
                "deepseek" -> "https://api.deepseek.com/v1"
                else       -> "https://api.deepseek.com/v1"
            }
        }.trimEnd('/')
        val url = if (!baseUrl.endsWith("/chat/completions")) "$baseUrl/chat/completions" else baseUrl

        val model = config.model.ifBlank {
            when (providerKey) {
                "deepseek" -> "deepseek-chat"
                "openai"   -> "gpt-5.5"
                "mimo"     -> "mimo-v2.5-pro"
                "qwen"     -> "qwen-turbo"
                "moonshot" -> "kimi-k2.6"
                "zhipu"    -> "glm-5.1"
                "minimax"  -> "MiniMax-M2.7"
                else -> "deepseek-chat"
            }
        }

        // temperature / token 上限按 provider 适配
        val temperature: Double? = when {
            // For openai, the startsWith("o") test matches any model name starting with "o". In
            // those cases temperature is null, and explicitNulls = false drops it from the body.
            providerKey == "openai" && (model.startsWith("gpt-5") || model.startsWith("o")) -> null
            providerKey == "moonshot" && model.startsWith("kimi") -> null
            else -> config.temperature
        }
        // For openai gpt-5 models only max_completion_tokens (2048) is sent. Every other case
        // sends max_tokens 2048, so exactly one of the two limits is non-null.
        val maxTokens: Int? = when {
            providerKey == "openai" && model.startsWith("gpt-5") -> null
            else -> 2048
        }
        val maxCompletionTokens: Int? = if (providerKey == "openai" && model.startsWith("gpt-5")) 2048 else null
        // 这类模型显式关闭 thinking
        val thinking: JsonObject? = when {
            providerKey == "zhipu" -> buildJsonObject { put("type", "disabled") }
            providerKey == "moonshot" && (model == "kimi-k2.6" || model == "kimi-k2.5") ->
                buildJsonObject { put("type", "disabled") }
            else -> null
        }

        // An empty tools list becomes null, so the tools field is left out of the JSON rather than
        // sent as [].
        val request = ChatRequest(
            model = model,
            messages = messages,
            temperature = temperature,
            maxTokens = maxTokens,
            maxCompletionTokens = maxCompletionTokens,
            thinking = thinking,
            tools = tools?.takeIf { it.isNotEmpty() }
        )

        val body = json.encodeToString(ChatRequest.serializer(), request)
        // Only the first six characters of the key are logged, and the body is cut to 400
        // characters.
        Log.d("TorlaNo", "LLM req url=$url model=$model apiKey=${apiKey.take(6)}…")
        Log.d("TorlaNo", "LLM body=${body.take(400)}")
        val headers = mapOf(
            "Authorization" to "Bearer $apiKey",
            "Content-Type" to "application/json"
        )

        // These locals are captured and mutated by handleLine, mergeToolCalls and the stream
        // callback, so they hold the accumulated state for this one call.
        val sbContent = StringBuilder()
        val sbReasoning = StringBuilder()
        var finishReason: String? = null
        var streamError: String? = null
        // 按 index 归并的工具调用
        val toolCalls = LinkedHashMap<Int, ToolCall>()
        val rawBuffer = StringBuilder()
        var sawDone = false

        // The first fragment for an index is stored as is. Later fragments append their arguments
        // and replace id and name only when non-empty. A fragment with no index counts as index 0.
        fun mergeToolCalls(delta: Delta) {
            val incoming = delta.toolCalls ?: return
            for (tc in incoming) {
                val idx = tc.index ?: 0
                val existing = toolCalls[idx]
                if (existing == null) {
                    toolCalls[idx] = tc
                } else {
                    // A blank piece is dropped, and so is a "{}" piece arriving after real
                    // arguments. If the stored arguments are just "{}", the first real piece
                    // replaces them. For example, "{}" then "{\"a\"" then ":1}" gives "{\"a\":1}".
                    val args = if (tc.function.arguments.isBlank() ||
                        (tc.function.arguments == "{}" && existing.function.arguments.isNotBlank())
                    ) "" else tc.function.arguments
                    val id = tc.id.ifEmpty { existing.id }
                    val name = tc.function.name.ifEmpty { existing.function.name }
                    val merged = ToolCall(
                        id = id,
                        type = existing.type,
                        index = existing.index,
                        function = FunctionCall(
                            name = name,
                            arguments = (if (existing.function.arguments == "{}" && args.isNotEmpty()) "" else existing.function.arguments) + args
                        )
                    )
                    toolCalls[idx] = merged
                }
            }
        }

        // 需分别处理两种形态——
        //   • 流式：{"choices":[{"delta":{...},"finish_reason":...}]}——累积 content/reasoning
        //   • 非流式：整体 {"choices":[{"message":{...},"finish_reason":...}]}
        // 遇到 message 对象（而非 delta）就直接取 message 内容。
        val handleLine = fun(line: String) {
            if (line == "[DONE]") { sawDone = true; return }
            // Text that does not parse as a JSON object is ignored here, and processing continues
            // with the next line.
            val root = runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull() ?: return

            // An error object ends processing: streamError is turned into a failed Result after
            // the stream, and sawDone prevents the leftover buffer from being parsed.
            if (root["error"] != null) {
                streamError = root["error"].toString()
                sawDone = true
                return
            }

            // Only the first choice is read; any other choices are ignored.
            val choices = root["choices"]?.jsonArray ?: return
            val first = choices.firstOrNull()?.jsonObject ?: return

            val delta = first["delta"]?.jsonObject
            val msg = first["message"]?.jsonObject
            // 非流式回退：该行是完整的 {"choices":[{"message":{...},"finish_reason":...}]}
            if (msg != null && delta == null) {
                // This is a whole non-streamed message. Its text is appended once, and onEvent
                // receives a single synthetic assistant Delta.
                val content = msg["content"]?.jsonPrimitive?.contentOrNull ?: ""
                val reasoning = msg["reasoning_content"]?.jsonPrimitive?.contentOrNull ?: ""
                sbContent.append(content)
                sbReasoning.append(reasoning)
                first["finish_reason"]?.let { fr -> fr.jsonPrimitive.contentOrNull?.let { finishReason = it } }
                val tcs = msg["tool_calls"]?.let { runCatching {
                    json.decodeFromJsonElement(ListSerializer(ToolCall.serializer()), it)
                }.getOrNull() }
                // Each tool call is keyed by its own index, or by its list position if it has
                // none, overwriting any entry merged earlier.
                tcs?.forEachIndexed { i, tc -> toolCalls[tc.index ?: i] = tc }
                onEvent(Delta(role = "assistant", content = content, reasoningContent = reasoning, toolCalls = tcs))
                sawDone = true
                return
            }

            if (delta == null) return
            // Each delta chunk overwrites the finish reason, so the last chunk's value wins, even
            // when that value is null.
            finishReason = first["finish_reason"]?.jsonPrimitive?.contentOrNull
            // Text is appended from the raw JSON before the Delta is decoded, so it is kept even
            // when decoding fails and an empty Delta() is used instead.
            delta["content"]?.jsonPrimitive?.contentOrNull?.let { sbContent.append(it) }
            delta["reasoning_content"]?.jsonPrimitive?.contentOrNull?.let { sbReasoning.append(it) }
            val d = delta.let { runCatching { json.decodeFromJsonElement(Delta.serializer(), it) }.getOrNull() } ?: Delta()
            mergeToolCalls(d)
            onEvent(d)
        }

        // Lines that contain neither key build up in rawBuffer. A line that contains one of them
        // is parsed on its own and clears the buffer.
        val result = http.postStreamed(url, headers, body) { raw ->
            // The client hands on raw SSE lines: the payload follows "data:".
            val line = if (raw.startsWith("data:")) raw.substring(5).trim() else raw
            if (line == "[DONE]") { sawDone = true; return@postStreamed }
            rawBuffer.append(line).append('\n')
            if (line.contains("\"choices\"") || line.contains("\"error\"")) {
                handleLine(line); rawBuffer.setLength(0)
            }
        }
        // 未结束时把缓冲中剩余的文本作为一段处理
        if (!sawDone && rawBuffer.isNotEmpty()) { handleLine(rawBuffer.toString().trim()); rawBuffer.setLength(0) }

        // A transport failure from postStreamed passes through unchanged. A successful transport
        // with a recorded stream error becomes an IOException. Tool calls are ordered by index,
        // and a null index sorts first.
        android.util.Log.d("TorlaNo", "LLM done: content=${sbContent.length} reasoning=${sbReasoning.length} err=$streamError finish=$finishReason")
        return result.mapCatching {
            if (streamError != null) throw IOException("LLM 流式错误: $streamError")
            LlmResponse(
                content = sbContent.toString(),
                reasoning = sbReasoning.toString(),
                finishReason = finishReason,
                toolCalls = toolCalls.values.sortedBy { it.index }
            )
        }
    }
}
