package app.plugin

internal class ChatInitAction(private val s: PluginManager) {
    /**
     * Returns loadBrainContext's result unchanged; exceptions reach the caller uncaught.
     */
    suspend fun run(): Any? { return s.loadBrainContext() }
}
