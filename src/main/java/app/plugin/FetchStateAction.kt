/*
 * Loads settings from the host's AI service and returns them untyped.
 */
package app.plugin

class FetchStateAction(private val host: PluginManager) {
    suspend operator fun invoke(): Any {
        return host.aiService.loadSettings()
    }
}
