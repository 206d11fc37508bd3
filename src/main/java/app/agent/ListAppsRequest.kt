/*
 * Asks the bridge client to list apps by sending a JSON action of list_apps and returns its reply.
 */
package app.agent

import app.assistant.BridgeClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ListAppsRequest(private val client: BridgeClient) {
    suspend operator fun invoke(): Any? = client.send(buildJsonObject {
        put("action", "list_apps")
    })
}
