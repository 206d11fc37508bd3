/*
 * Enables the emotion-core plugin through the host's AI service and returns the untyped result.
 */
package app.plugin

class EnableCoreAction(private val host: PluginManager) {
    suspend operator fun invoke(): Any {
        return host.aiService.enablePlugin("emotion-core")
    }
}
