/*
 * Turns a plugin off and removes it from the installed set at once, then starts its uninstall and
 * speaks a message whose wording depends on closeBeforeUninstall.
 */
package app.backup

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.plugin.PluginManager
import app.plugin.UninstallPluginCoroutine
import kotlinx.coroutines.launch

internal suspend fun disablePluginAction(
    enabledStates: SnapshotStateMap<String, Boolean>,
    pluginId: String,
    pluginManager: PluginManager,
    closeBeforeUninstall: Boolean,
    installedIds: MutableState<Set<String>>,
) {
    enabledStates[pluginId] = false
    installedIds.value = installedIds.value - pluginId
    // The uninstall is launched, not awaited, so this function returns before the uninstall
    // completes.
    pluginManager.scope.launch { UninstallPluginCoroutine(pluginManager, pluginId).run() }
    val msg =
        if (closeBeforeUninstall) "\u5df2\u5173\u95ed\u5e76\u5378\u8f7d\u63d2\u4ef6" else "\u5df2\u5378\u8f7d\u63d2\u4ef6"
    pluginManager.motionController.speak(msg)
}
