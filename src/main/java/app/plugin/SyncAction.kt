package app.plugin

internal class SyncAction(private val s: PluginManager) {
    /**
     * Returns saveMemoryTurn's result as Any?; exceptions reach the caller uncaught.
     */
    suspend fun run(): Any? { return s.saveMemoryTurn() }
}
