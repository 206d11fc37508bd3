package app.plugin

/**
 * The command router's lazy providers: kind 2 the long-term memory store, kind 3 the evolving
 * brain, which is there only while the brain-evolver plugin is installed.
 */
class ModuleAction<T>(private val module: PluginManager, private val kind: Int) : () -> T? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): T? = when (kind) {
        2 -> module.behaviorTracker
        else -> if (module.isInstalled("brain-evolver")) module.brainClient.value else null
    } as T?
}
