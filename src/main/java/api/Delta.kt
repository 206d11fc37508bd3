/*
 * Carries content, reasoning and role text plus tool_calls; each field defaults to null, so absent
 * JSON keys decode as null.
 */
package api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Delta(
    val content: String? = null,
    @SerialName("reasoning_content") val reasoningContent: String? = null,
    val role: String? = null,
    @SerialName("tool_calls") val toolCalls: List<ToolCall>? = null,
)
