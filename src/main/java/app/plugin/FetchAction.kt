/*
 * Supplies the manager's memory context; a non-String result fails the cast.
 */
package app.plugin

internal class FetchAction(private val s: PluginManager) : suspend () -> String? {
    suspend fun run(): Any? { return s.buildMemoryContext() }

    override suspend fun invoke(): String? = run() as String?
}
