package app.brain

import kotlinx.coroutines.flow.MutableStateFlow

/*
 * Narrow stand-ins for the types MemoryBrain names from the agent area, which do not compile yet:
 * api.LlmClient (streamChat), api.LlmMessage, config.EngineConfig, app.engine.PluginRepository
 * (currentConfig) and app.data.chat.ChatSession / ChatRole / ChatMessage. Only the members
 * MemoryBrain uses. To reconcile: delete this file and import the real types in MemoryBrain.kt.
 */

/** The conversation MemoryBrain reads: its messages, oldest first. */
class ChatSession {
    val store = ChatStore()
}

class ChatStore {
    val messages = MutableStateFlow<List<ChatMessage>>(emptyList())
}

data class ChatMessage(val role: ChatRole, val content: String)

enum class ChatRole { USER, ASSISTANT }

/** One chat completion with the provider config; MemoryBrain sends no tools and ignores the deltas. */
interface LlmClient {
    suspend fun streamChat(config: EngineConfig, messages: List<LlmMessage>, tools: List<Nothing>?, onEvent: (Any?) -> Unit): Result<LlmResponse>
}

data class LlmMessage(val role: String, val content: String)

data class LlmResponse(val content: String)

data class EngineConfig(val apiKey: String)

/** Supplies the current LLM provider config. */
interface PluginRepository {
    suspend fun currentConfig(): EngineConfig
}
