/*
 * Runs a contact call by unpacking the triple and passing it with the controller to
 * AgentController.callContact.
 */
package app.agent

/** 联系人呼叫任务，转交给 [AgentController.callContact]。 */
internal class CallContactAction(
    internal val viewModel: AgentController,
    internal val request: Triple<*, *, *>,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        // The triple must hold two strings then a boolean, or the casts throw.
        return AgentController.callContact(
            viewModel,
            request.first as String,
            request.second as String,
            request.third as Boolean,
        )
    }
}
