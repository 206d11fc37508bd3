/*
 * Dispatches plugin screen callbacks on the kind fixed at construction. Kind 0 answers whether a
 * plugin id has a settings page. Kinds 1 to 3 pass text, a float and a switch state to the
 * manager's model registry and stores. Kind 4 launches a store action, and any other kind launches
 * a release action. Every branch except 0 returns Unit, and each casts its argument unchecked, so
 * a wrong type throws ClassCastException.
 */
package app.backup

import app.agent.VoiceStopWatcher
import app.plugin.PluginManager
import app.plugin.ReleaseResourceAction
import app.plugin.StoreTextAction
import app.assistant.AssistantPhase
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Plugin screen callbacks, selected by [kind]. */
internal class PluginActionHandler(
    private val pluginManager: PluginManager,
    private val kind: Int,
) : kotlin.Function1<Any, Any?> {
    override fun invoke(arg: Any): Any? {
        when (kind) {
            0 -> {
                val id = arg as String
                val manifest = pluginManager.audioPlayer.getManifest(id)
                val hasConfig = manifest != null && manifest.config.isNotEmpty()
                // True when the manifest lists any config item; companion counts even with no
                // manifest or an empty config.
                return hasConfig || id == "companion"
            }
            1 -> {
                val key = arg as String
                // Blank keys are dropped without sending.
                if (!key.isBlank()) {
                    pluginManager.modelRegistry.sendMessage(key)
                }
                return Unit
            }
            2 -> {
                pluginManager.emotionStore.value = arg as Float
                runCatching { pluginManager.modelRegistry }.getOrNull()
                return Unit
            }
            3 -> {
                val on = arg as Boolean
                pluginManager.asrPrefs.value = on
                if (on) {
                    // runCatching turns a failing registry access into null, so the switch value
                    // is still stored when no agent is available.
                    val agent = runCatching { pluginManager.modelRegistry }.getOrNull()
                    if (agent != null) {
                        agent.job?.cancel()
                        agent.agentState.update { it.copy(orbStatus = AssistantPhase.Speaking) }
                    }
                } else {
                    val agent = runCatching { pluginManager.modelRegistry }.getOrNull()
                    if (agent != null) {
                        agent.job?.cancel()
                        // Cancelling before reassigning stops the previous job from running
                        // alongside the new watcher.
                        agent.job = agent.scope.launch { VoiceStopWatcher(agent)(this) }
                    }
                }
                return Unit
            }
            4 -> {
                pluginManager.scope.launch {
                    StoreTextAction(pluginManager, arg as String).run()
                }
                return Unit
            }
            else -> {
                pluginManager.scope.launch {
                    ReleaseResourceAction(pluginManager, arg as String)()
                }
                return Unit
            }
        }
    }
}
