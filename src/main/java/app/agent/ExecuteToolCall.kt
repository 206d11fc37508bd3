package app.agent

import app.assistant.Tool
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** 工具实際執行模塊，将 LLM tool_call 分派到对应的处理逻辑。 */
internal class ExecuteToolCall(
    internal val toolName: String,
    internal val viewModel: AgentController,
    internal val client: Tool,
    internal val arguments: JsonObject,
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        // Only phone_control goes through runPhoneControl. Any other tool runs with the same
        // arguments straight away.
        return if (toolName == "phone_control") {
            val execute = PhoneControlCall(client, arguments)
            AgentController.runPhoneControl(viewModel, execute) as String?
        } else {
            client.execute(arguments)
        }
    }
}
