/*
 * Fetches the memory engine's platform token, mapping null to an empty string.
 */
package app.plugin

internal class ResolveNameAction(private val s: PluginManager) {
    suspend fun run(): String { return s.memoryEngine.getPlatformToken() ?: "" }
}
