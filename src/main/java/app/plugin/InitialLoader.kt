/*
 * Exposes a single suspending call that returns the plugin manager's base URL.
 */
package app.plugin

class InitialLoader(private val appServices: PluginManager) {
    suspend fun load() = appServices.getBaseUrl()
}
