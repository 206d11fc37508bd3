package app.assistant

import kotlinx.serialization.json.JsonObject

/**
 * Data class: equality and copy cover all four fields, including the JSON parameters.
 */
data class ToolSpecDraft(
    val name: String,
    val description: String,
    val parameters: JsonObject,
    val routingKeywords: List<String> = emptyList()
)
