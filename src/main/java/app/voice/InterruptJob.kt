package app.voice

import K.d0_2
import app.agent.AgentController
import emotion.Replied
import app.plugin.AppServices

class InterruptJob(
    val controller: AgentController,
    val session: AppServices,
    val status: d0_2
) {

    suspend fun run() {
        // A failed call counts the same as a non-Replied result and still ends the turn.
        val stopResult = runCatching { session.handleUserInput("咳嗽") }.getOrNull()
        if (stopResult !is Replied) {
            controller.cancelReply()
            controller.resetTurn()
            status.value = "已打断 · 请说"
        }
    }
}
