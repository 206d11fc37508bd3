package app.agent

import app.assistant.BridgeClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** 工具实際執行模塊，将 LLM tool_call 分派到对应的处理逻辑。 */
internal class ExecuteToolCall(
    internal val toolName: String,
    internal val viewModel: AgentController,
    internal val client: BridgeClient,
    internal val arguments: JsonObject,
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        // Only phone_control goes through runPhoneControl. Any other tool name sends the same
        // arguments straight to the client. A non-String reply throws ClassCastException.
        return if (toolName == "phone_control") {
            val execute = PhoneControlCall(client, arguments)
            AgentController.runPhoneControl(viewModel, execute) as String?
        } else {
            client.send(arguments) as String?
        }
    }
}
