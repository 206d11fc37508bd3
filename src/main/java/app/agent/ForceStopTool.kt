/*
 * Sends a force_stop action with the given text through the bridge client and returns its reply,
 * which may be null.
 */
package app.agent

import app.assistant.BridgeClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ForceStopTool(
    private val client: BridgeClient,
    private val text: String,
) : suspend () -> String? {
    override suspend fun invoke(): String? {
        val obj = buildJsonObject {
            put("action", "force_stop")
            put("text", text)
        }
        return client.send(obj)
    }
}
