/*
 * Sends text by passing it with the controller to AgentController.sendText.
 */
package app.agent

/** 文本发送任务，转交给 [AgentController.sendText]。 */
internal class SendTextAction(internal val viewModel: AgentController, internal val text: String) : suspend () -> Unit {
    override suspend fun invoke() {
        return AgentController.sendText(viewModel, text)
    }
}
