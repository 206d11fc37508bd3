package app.assistant

import api.LlmClient2
import app.command.CommandRouter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The agent's bridge to the phone: each JSON action ({"action":"open_app","text":...}) runs as
 * phone.control through the host's [CommandRouter]; the reply is its JSON result.
 */
class BridgeClient(
    val httpClient: LlmClient2,
    private val router: () -> CommandRouter? = { null },
) {
    suspend fun send(payload: JsonObject): String? {
        val commands = router() ?: return null
        val args = LinkedHashMap<String, String>()
        for ((k, v) in payload) if (v is JsonPrimitive) args[k] = v.contentOrNull ?: ""
        return commands.execute("phone.control", args)
    }
}
