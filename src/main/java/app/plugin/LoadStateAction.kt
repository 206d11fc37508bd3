/*
 * Returns the manager's isDeepseekReady result, typed as Any?.
 */
package app.plugin

internal class LoadStateAction(private val s: PluginManager) {
    suspend fun run(): Any? { return s.isDeepseekReady() }
}
