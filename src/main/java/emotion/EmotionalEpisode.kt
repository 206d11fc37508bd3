/*
 * Holds one recorded emotional episode as a serializable value, with default strength, access
 * count, polarity and resolution.
 */
package emotion

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name does not follow the Kotlin package. Fields with defaults may be absent
 * when decoding.
 */
@Serializable
@SerialName("com.torlano.app.core.emotion.EmotionalEpisode")
data class EmotionalEpisode(
    val id: String,
    val trigger: String,
    val triggers: List<String> = emptyList(),
    val mood: String,
    val text: String,
    val intensity: Float,
    val valence: Float,
    val polarity: String = "neutral",
    val resolution: String = "neutral",
    val strength: Float = 0.5f,
    val accessCount: Int = 0,
    val createdAt: Long,
    val lastSeenAt: Long,
) {
    /** Falls back to the single trigger when no trigger list was stored. */
    fun resolvedTriggers(): List<String> = triggers.ifEmpty { listOf(trigger) }
}
