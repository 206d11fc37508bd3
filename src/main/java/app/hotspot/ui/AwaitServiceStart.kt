/*
 * Suspends until the module's agent controller reports that its service has started.
 */
package app.hotspot.ui

import app.plugin.PluginManager

internal class AwaitServiceStart(private val module: PluginManager) {

    suspend fun run() {
        module.agentController.awaitServiceStart()
    }
}
