/*
 * Returns the client's reply to the payload, or an empty string if client or reply is null.
 */
package app.agent

import app.assistant.BridgeClient
import kotlinx.serialization.json.JsonObject

class TextResponseFetcher(private val client: BridgeClient?, private val payload: JsonObject) {
    suspend operator fun invoke(): String = client?.send(payload) ?: ""
}
