/*
 * Holds the saved state of a suspended AgentController.sendMessage call and re-enters that method
 * when resumed.
 */
package app.agent

import app.models.DeviceController
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** 会话续传辅助类，用于 [AgentController.sendMessage] 的异步流程恢复。 */
internal class SendMessageContinuation(
    internal val viewModel: AgentController,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    internal var prompt: String? = null
    internal var attempt: Int = 0
    internal var step: Int = 0
    internal var holder: kotlin.jvm.internal.B_2? = null
    internal var history: DeviceController? = null
    internal var result: Any? = null
    internal var label: Int = 0
    override fun invokeSuspend(outcome: Any?): Any? {
        // Stores the outcome of the awaited step so sendMessage can read it when it re-enters.
        this.result = outcome
        // Setting the sign bit on label marks the next call as a resumption rather than a fresh
        // send.
        label = label or Integer.MIN_VALUE
        return AgentController.sendMessage(viewModel, null, 0, this)
    }
}
