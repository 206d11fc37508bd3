package app.agent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class ListenerLoop(private val controller: AgentController) {
    suspend operator fun CoroutineScope.invoke() {
        // The first pass runs 30 seconds after start, and the loop ends on cancellation.
        while (isActive) {
            delay(30_000)
            // Listeners only run while the agent is idle; a failing listener does not stop the others
            if (!controller.state.value.busy) {
                // Busy is read once per pass, not once per listener.
                controller.listeners.forEach { runCatching { it.invoke() } }
            }
        }
    }
}
