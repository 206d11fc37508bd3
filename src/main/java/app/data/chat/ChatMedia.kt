package app.data.chat

import kotlinx.serialization.Serializable

/** A media attachment of a transcript message: its kind (image, video, audio ...) and where it lives. */
@Serializable
data class ChatMedia(
    val type: String,
    val url: String,
)
