package app.plugin

internal class SyncAction(private val s: PluginManager) : suspend () -> String? {
    /**
     * Returns saveMemoryTurn's result as Any?; exceptions reach the caller uncaught.
     */
    suspend fun run(): Any? { return s.saveMemoryTurn() }

    /** Saves the turn before the reply; adds nothing to the prompt. */
    override suspend fun invoke(): String? { run(); return null }
}
