package api

/** What one streamed chat completion came to: the text, the reasoning, why it ended and the merged tool calls. */
data class LlmResponse(
    val content: String,
    val reasoning: String,
    val finishReason: String?,
    val toolCalls: List<ToolCall>,
)
