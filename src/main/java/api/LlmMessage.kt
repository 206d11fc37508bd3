package api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One message of a chat-completions request: role "system", "user", "assistant" or "tool". An
 * assistant turn that called tools carries them in toolCalls; a tool result names its call in
 * toolCallId.
 */
@Serializable
data class LlmMessage(
    val role: String,
    val content: String = "",
    @SerialName("tool_calls") val toolCalls: List<ToolCall>? = null,
    @SerialName("tool_call_id") val toolCallId: String? = null,
)
