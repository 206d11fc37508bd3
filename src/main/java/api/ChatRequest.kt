package api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Property names are the JSON keys exactly as written; stream defaults to true.
 */
@Serializable
internal data class ChatRequest(
    val model: String,
    val messages: List<LlmMessage>,
    val stream: Boolean = true,
    val temperature: Double? = null,
    val max_tokens: Int? = null,
    val max_completion_tokens: Int? = null,
    val thinking: JsonElement? = null,
    val tools: List<ToolSpec>? = null,
)
