package app.memory

/** Where chat history is kept off the device, when configured. */
interface RemoteChatHistory {
    suspend fun fetch(): String?
    suspend fun save(raw: String)
}
