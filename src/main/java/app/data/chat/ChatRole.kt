package app.data.chat

import kotlinx.serialization.Serializable

/** Who wrote a transcript message. */
@Serializable
enum class ChatRole { USER, ASSISTANT }
