/*
 * Suspends while the controller's state, wrapped in a StateFlowAdapter, is collected by a
 * StateCollector.
 */
package app.agent

import app.state.StateCollector
import app.state.StateFlowAdapter

class CollectStateFlow(private val controller: AgentController) {
    suspend operator fun invoke() {
        s3.L_2.h(StateFlowAdapter(controller.state, 2)).collect(StateCollector(3, controller))
    }
}
