/*
 * Suspends, polling every 120 ms, until the hub reports ready.
 */
package app.voice

import app.plugin.PluginManager
import kotlinx.coroutines.delay

suspend fun wakeWaitTask(hub: PluginManager) {
        while (!hub.isReady.value) delay(120)
}
