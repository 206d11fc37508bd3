package app.assistant

import kotlinx.serialization.json.JsonObject

/** A tool the agent offers the model: its spec, its name and the call itself (AppTool, HttpTool). */
interface Tool {
    fun getDefinition(): ToolSpecDraft

    fun getName(): String

    suspend fun execute(arguments: JsonObject): String
}
