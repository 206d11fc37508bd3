/*
 * Speaks the query through the controller's speech controller; nothing happens when none is set,
 * and failures are swallowed.
 */
package app.agent

import kotlinx.coroutines.CoroutineScope

class SearchQueryDispatcher(private val controller: AgentController, private val query: String) {
    suspend operator fun CoroutineScope.invoke() {
        runCatching { controller.speechController?.speak(query) }
    }
}
