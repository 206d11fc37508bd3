/*
 * Wraps a tool and its JSON arguments so AgentController.runPhoneControl can run the tool's
 * execute later.
 */
package app.agent

import app.assistant.Tool
import kotlinx.serialization.json.JsonObject

/** 手机控制调用模块，封装 [AgentController.runPhoneControl] 的参数传递与结果捕获。 */
internal class PhoneControlCall(
    internal val client: Tool,
    internal val arguments: JsonObject,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        return client.execute(arguments)
    }
}
