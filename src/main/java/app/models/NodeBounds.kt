package app.models

/** One hour of a weather forecast, as the forecast page lists it. */
data class NodeBounds(
    val time: String,
    val temperature: String,
    val wind: String,
    val precipitation: String,
)
