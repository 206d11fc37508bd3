package app.memory

import kotlinx.serialization.Serializable

/** One long-term memory line. */
@Serializable
data class MemoryItem(
    val id: Long = System.currentTimeMillis(),
    val text: String,
    val time: Long = System.currentTimeMillis(),
    val source: String = "user",
) {
    constructor(text: String, source: String) : this(System.currentTimeMillis(), text, System.currentTimeMillis(), source)
}
