/*
 * Exposes the manager's brain-context load as a suspend string supplier.
 */
package app.plugin

internal class ChatInitAction(private val s: PluginManager) : suspend () -> String? {
    suspend fun run(): Any? { return s.loadBrainContext() }

    override suspend fun invoke(): String? = run() as String?
}
