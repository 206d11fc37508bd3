package app.models

/** A status line posted into the transcript during a turn (e.g. type 3: the model's thinking). */
data class StatusMessage(
    val content: String,
    val type: Int,
)
