package app.data.chat

import app.models.StatusMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * The conversation on the voice screen: its messages, oldest first. The agent adds the user's words
 * and its reply, streams tokens into the reply ([appendText]) and posts status lines into it
 * ([postStatus]: type 3 is the model's thinking).
 */
class ChatSession {
    val store = ChatStore()

    fun add(message: ChatMessage) {
        store.messages.update { it + message }
    }

    /** Replaces the message [id] with [transform] of it; other messages stay as they are. */
    fun update(id: Long, transform: (ChatMessage) -> ChatMessage) {
        store.messages.update { list -> list.map { if (it.id == id) transform(it) else it } }
    }

    fun appendText(id: Long, token: String) = update(id) { it.copy(content = it.content + token) }

    fun postStatus(id: Long, status: StatusMessage) {
        if (status.type == 3) update(id) { it.copy(thinking = it.thinking.orEmpty() + status.content) }
    }
}

class ChatStore {
    val messages = MutableStateFlow<List<ChatMessage>>(emptyList())
}
