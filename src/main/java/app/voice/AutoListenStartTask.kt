/*
 * Waits until the plugin hub reports ready, pauses 1.6 seconds more, then starts one session reset
 * in the given scope.
 */
package app.voice

import app.plugin.PluginManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun autoListenStartTask(hub: PluginManager, scope: CoroutineScope) {
        while (!hub.isReady.value) delay(300)
        delay(1600)
        // The flag is set before launching, so later calls skip the reset while it stays true.
        if (!_vsActive) { _vsActive = true; scope.launch { sessionResetTask(hub) } }
}
