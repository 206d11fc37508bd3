/*
 * Stops listening by calling AgentController.stopListening with the controller.
 */
package app.agent

/** 停止收音任务，转交给 [AgentController.stopListening]。 */
internal class StopListeningAction(internal val viewModel: AgentController) : suspend () -> Unit {
    override suspend fun invoke() {
        return AgentController.stopListening(viewModel)
    }
}
