/*
 * Sends a fixed phrase through handleUserInput and treats a thrown error as no reply. Unless the
 * result is Replied, it cancels the reply, resets the turn and prompts the user to speak.
 */
package app.voice

import androidx.compose.runtime.MutableState
import app.agent.AgentController
import emotion.Replied
import app.plugin.PluginManager

class InterruptJob(
    val controller: AgentController,
    val session: PluginManager,
    val status: MutableState<String>
) {

    suspend fun run() {
        val stopResult = runCatching { session.handleUserInput("咳嗽") }.getOrNull()
        if (stopResult !is Replied) {
            controller.cancelReply()
            controller.resetTurn()
            status.value = "已打断 · 请说"
        }
    }
}
