/*
 * Passes a text and a number from the pair to AgentController.sendMessage.
 */
package app.agent

/** 消息发送任务，转交给 [AgentController.sendMessage]。 */
internal class ForwardTurnAction(
    internal val viewModel: AgentController,
    internal val args: Pair<*, *>,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        // The second element may be any Number; toInt narrows it and drops any fraction.
        return AgentController.sendMessage(
            viewModel,
            args.first as String,
            (args.second as Number).toInt(),
        )
    }
}
