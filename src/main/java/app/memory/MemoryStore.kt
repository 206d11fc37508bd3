/*
 * Stores text memories as a JSON array under "memories_v1" in a KeyValueStore, and chat history
 * either in that store or in an optional RemoteChatHistory. appendMemory writes the array and
 * loadMemories reads it. searchMemories, filterMemories and extractMemories build on loadMemories,
 * and extractMemories feeds qualifying history lines back through appendMemory. Nothing is cached,
 * so every call reads the store again. syncChatHistory copies local history to the remote only
 * when the remote has none, then deletes the local copy.
 */
package app.memory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray

import app.store.KeyValueStore

class MemoryStore(
    private val store: KeyValueStore,
    private val remoteHistory: RemoteChatHistory? = null
) {

    /**
     * ignoreUnknownKeys lets entries with extra fields still decode. encodeDefaults writes
     * MemoryItem's default values too.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    companion object {

        /**
         * extractMemories keeps a line only if it starts with one of these markers.
         */
        val selfStatementMarkers = listOf(
            "我叫", "我是", "我喜欢", "我住在", "我的手机", "记住", "别忘了", "偏好", "不喜欢"
        )
    }

    suspend fun loadMemories(): List<MemoryItem> {
        // A missing key and undecodable JSON both give an empty list; appending keeps the stored
        // entries as they are.
        val raw = store.get("memories_v1") ?: return emptyList()
        return try {
            json.decodeFromString<List<MemoryItem>>(raw)
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Returns the number of entries added, 0 or 1, and does no duplicate check. Unlike
     * loadMemories, a stored value that is not a JSON array throws here instead of being replaced.
     */
    suspend fun appendMemory(memory: String, source: String): Int {
        val clean = memory.trim()
        if (clean.isEmpty()) return 0

        val raw = store.get("memories_v1")
        val existing = if (raw.isNullOrBlank()) JsonArray(emptyList()) else json.parseToJsonElement(raw).jsonArray
        val updated = JsonArray(existing + json.encodeToJsonElement(MemoryItem(clean, source)))
        store.put("memories_v1", json.encodeToString(updated))

        return 1
    }

    /**
     * Entries are appended at the end, so reversing puts the newest first. The result is at most
     * five texts that contain the query, ignoring case.
     */
    suspend fun searchMemories(query: String): List<String> {
        val key = query.trim()
        if (key.isEmpty()) return emptyList()
        return loadMemories()
            .filter { item ->
                item.text.contains(key, ignoreCase = true)
            }
            .map { it.text }
            .reversed()
            .take(5)
    }

    /**
     * The set holds stored texts, so add returns false for a line already stored or one repeated
     * in this batch. Each kept line gets its own read-modify-write through appendMemory. The count
     * is returned as decimal text.
     */
    suspend fun extractMemories(fullHistory: String): String {
        val existing = loadMemories().map { it.text }.toMutableSet()
        val lines = fullHistory.splitToSequence("\n", ";", "；")
            .map { it.trim() }
            .filter { it.length in 2..100 }
            .filter { !it.endsWith("？") && !it.endsWith("?") }
            .filter { line ->
                val questionWords = listOf("什么", "谁", "吗", "哪", "几", "为什么", "是不是")
                questionWords.none { line.contains(it) }
            }
            .filter { line ->
                selfStatementMarkers.any { line.startsWith(it) }
            }
            .filter { existing.add(it) }
        var added = 0
        for (line in lines) {
            appendMemory(line, source = "consolidate")
            added++
        }

        return added.toString()
    }

    /**
     * When a remote is configured, its answer, even null, is returned and the local store is not
     * read.
     */
    suspend fun loadChatHistory(): String? {
        val remote = remoteHistory
        if (remote != null) {
            return withContext(Dispatchers.IO) {
                remote.fetch()
            }
        }
        return store.get("chat_history_v1")
    }

    /**
     * Without a remote nothing changes. With one, the local copy is removed even when the remote
     * already had history, unless fetch or save throws first.
     */
    suspend fun syncChatHistory() {
        val remote = remoteHistory ?: return
        val remoteRaw = withContext(Dispatchers.IO) { remote.fetch() }
        if (remoteRaw == null) {
            val localRaw = store.get("chat_history_v1")
            if (!localRaw.isNullOrBlank()) {
                withContext(Dispatchers.IO) {
                    remote.save(localRaw)
                }
            }
        }

        store.remove("chat_history_v1")
    }

    /**
     * Unlike extractMemories, a marker may appear anywhere in the text. A negative limit makes
     * take throw IllegalArgumentException.
     */
    suspend fun filterMemories(limit: Int): List<String> {

        val questionWords = listOf("什么", "谁", "吗", "么", "哪", "几", "是不是", "为什么")
        val personalMarkers = listOf(
            "我叫", "我是", "我喜欢", "我不喜欢", "我住", "家在", "记住", "我的",
            "我老婆", "我老公", "我孩子", "我习惯", "我每天", "我平时", "我工作", "我出生"
        )
        return loadMemories()
            .filter { item ->
                questionWords.none { item.text.contains(it) }
            }
            .filter { item ->
                personalMarkers.any { item.text.contains(it) }
            }
            .reversed()
            .take(limit)
            .map { it.text }
    }
}
