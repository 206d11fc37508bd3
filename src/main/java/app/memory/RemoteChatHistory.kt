package app.memory

/**
 * A remote copy of the chat history that [MemoryStore] syncs to: [fetch] returns the stored raw
 * history (null when there is none), [save] replaces it. Both block, so MemoryStore calls them on
 * Dispatchers.IO.
 */
interface RemoteChatHistory {
    fun fetch(): String?

    fun save(raw: String)
}
