/*
 * Holds one transcript entry as a serializable value whose id and timestamp both default to the
 * current clock, so messages built in the same millisecond share an id.
 */
package app.data.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A single message in the chat transcript. */
@Serializable
@SerialName("com.torlano.app.data.chat.ChatMessage")
data class ChatMessage(
    val id: Long = System.currentTimeMillis(),
    val role: ChatRole,
    val content: String = "",
    val thinking: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val streaming: Boolean = false,
    val media: List<ChatMedia> = emptyList(),
) {
    val isStreaming: Boolean get() = streaming

    /**
     * Always stamps timestamp with the current clock, and leaves thinking null and media empty.
     */
    constructor(
        id: Long = System.currentTimeMillis(),
        role: ChatRole,
        content: String,
        streaming: Boolean = false
    ) : this(id, role, content, null, System.currentTimeMillis(), streaming)
}
