package api

import kotlinx.serialization.Serializable

/**
 * Any field may be absent from a chunk; each then decodes as null.
 */
@Serializable
internal data class Delta(
    val content: String? = null,
    val reasoning_content: String? = null,
    val role: String? = null,
    val tool_calls: List<LlmToolCall>? = null,
)
