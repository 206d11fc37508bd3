/*
 * Stops the host's motion controller and swallows any exception it throws.
 */
package app.plugin

class ReleaseResourceAction(
    private val host: PluginManager,
    private val pluginId: String,
) {
    suspend operator fun invoke() {
        runCatching { host.motionController.stop() }
    }
}
