/*
 * Builds a call request as JSON, sends it through the bridge client and returns the reply text.
 */
package app.agent

import app.assistant.BridgeClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class CallContactTool(
    private val client: BridgeClient?,
    private val args: Pair<*, *>,   // first=byNumber, second=text
) : suspend () -> String {
    override suspend fun invoke(): String {
        if (client == null) return ""
        val byNumber = args.first as Boolean
        val text = args.second as String
        val obj = buildJsonObject {
            // A true byNumber flag selects call_number; otherwise call_contact is sent.
            put("action", if (byNumber) "call_number" else "call_contact")
            put("text", text)
        }
        // A null reply becomes an empty string, just as a missing client does above.
        return client.send(obj) ?: ""
    }
}
