/*
 * Beeps, then handles a plugin switch toggle. Turning on runs enablePluginAction in a coroutine,
 * which may refuse and leave the state off. Turning off updates the state, player and companion
 * synchronously.
 */
package app.backup

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.plugin.PluginManager
import app.voice.playBeep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Enables or disables a plugin when its switch is toggled. */
internal class PluginToggleHandler(
    private val scope: CoroutineScope,
    private val enabledStates: SnapshotStateMap<String, Boolean>,
    private val pluginManager: PluginManager,
    private val context: Context,
) : kotlin.Function2<String, Boolean, Unit> {
    override fun invoke(id: String, enabled: Boolean) {
        playBeep()
        if (enabled) {
            // Enabling is launched, so enabledStates changes only later, if at all.
            scope.launch { enablePluginAction(pluginManager, context, enabledStates, id) }
        } else {
            enabledStates[id] = false
            pluginManager.audioPlayer.setEnabled(id, false)
            pluginManager.updateCompanion(id, false)
        }
    }
}
