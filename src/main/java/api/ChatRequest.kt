package api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The token limits are written under their snake_case JSON keys; stream defaults to true.
 */
@Serializable
internal data class ChatRequest(
    val model: String,
    val messages: List<LlmMessage>,
    val stream: Boolean = true,
    val temperature: Double? = null,
    @SerialName("max_tokens") val maxTokens: Int? = null,
    @SerialName("max_completion_tokens") val maxCompletionTokens: Int? = null,
    val thinking: JsonElement? = null,
    val tools: List<ToolSpec>? = null,
)
