/*
 * Sends an open_url action carrying the given URL through the bridge client and returns the
 * client's reply unchanged.
 */
package app.agent

import app.assistant.BridgeClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class OpenUrlRequest(private val client: BridgeClient, private val url: String) {
    suspend operator fun invoke(): Any? = client.send(buildJsonObject {
        put("action", "open_url")
        put("url", url)
    })
}
