/*
 * Asks the bridge client to open the app named by the text, returning its reply, or an empty
 * string when there is no client or no reply.
 */
package app.agent

import app.assistant.BridgeClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class OpenAppTool(
    private val client: BridgeClient?,
    private val text: String,
) : suspend () -> String {
    override suspend fun invoke(): String {
        if (client == null) return ""
        val obj = buildJsonObject {
            put("action", "open_app")
            put("text", text)
        }
        return client.send(obj) ?: ""
    }
}
