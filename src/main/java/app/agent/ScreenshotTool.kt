/*
 * Requests a screenshot by sending a bare screenshot action to the bridge client, and returns its
 * reply, which may be null.
 */
package app.agent

import app.assistant.BridgeClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ScreenshotTool(private val client: BridgeClient) : suspend () -> String? {
    override suspend fun invoke(): String? {
        val obj = buildJsonObject { put("action", "screenshot") }
        return client.send(obj)
    }
}
