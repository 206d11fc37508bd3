/*
 * Wraps host.consolidateHeartbeat as a suspend function value for callers that expect one.
 */
package app.plugin

class ProbeSuspendAction(private val host: PluginManager) : suspend () -> Unit {
    override suspend operator fun invoke() {
        host.consolidateHeartbeat()
    }
}
