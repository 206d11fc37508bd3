/*
 * A serializable list of emotional episodes, which defaults to an empty list.
 */
package emotion

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.torlano.app.core.emotion.EmotionalMemoryState")
data class EmotionalMemoryState(
    val episodes: List<EmotionalEpisode> = emptyList()
)
