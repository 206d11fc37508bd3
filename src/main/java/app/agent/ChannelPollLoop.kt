package app.agent

import kotlinx.coroutines.CoroutineScope

class ChannelPollLoop(private val controller: AgentController) {
    suspend operator fun CoroutineScope.invoke() {
        val reader = controller.stateHolder.iterator()
        while (reader.hasNext()) {
            // Each item is taken once, so skipped items are dropped rather than kept.
            val item = reader.next()
            // Only items for the current token are spoken, and not while paused
            if (item.token == controller.currentToken && !controller.paused) {
                // A speech failure affects only this item, and reading continues.
                runCatching { controller.speechController?.speak(item.text) }
            }
        }
    }
}
