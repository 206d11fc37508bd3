/*
 * Suspending wrapper that loads the SenseVoice configuration through the plugin manager.
 */
package app.plugin

class RefreshTask(private val appServices: PluginManager) {
    suspend fun refresh() = appServices.loadSenseVoiceConfig()
}
