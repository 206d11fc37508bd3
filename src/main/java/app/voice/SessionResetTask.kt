/*
 * Resets the hub's current recognizer session and discards any thrown error.
 */
package app.voice

import app.plugin.PluginManager

suspend fun sessionResetTask(hub: PluginManager) {
        try { hub.recognizer.value.resetSession() } catch (e: Throwable) {}
}
