/*
 * Sets a named feature's enabled flag, then syncs the manager's tools.
 */
package app.plugin

internal class SendMessageAction(private val s: PluginManager, private val profileName: String, private val enabled: Boolean) {
    suspend fun run() {
        // Failures are swallowed, and a failed toggle skips the sync.
        kotlin.runCatching { s.setFeatureEnabled(profileName, enabled); s.syncTools() }
    }
}
