package app.panel

import app.plugin.PluginManager
import app.plugin.ProactiveVoiceSpeaker
import kotlinx.coroutines.launch

/**
 * The container's callbacks, chosen by kind: 2 the player's level, 3 whether the player is
 * speaking, 4 a plugin installed (the agent's tools follow), 5 a proactive line from the brain.
 */
class HotspotPanelHandler(private val module: PluginManager, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            2 -> module.voiceLevel.value = value as Float
            3 -> module.ttsSpeaking.value = value as Boolean
            4 -> module.scope.launch { module.syncTools() }
            else -> module.scope.launch { ProactiveVoiceSpeaker(value as String, module).speak() }
        }
    }
}
