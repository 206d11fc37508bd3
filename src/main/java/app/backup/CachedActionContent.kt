package app.backup

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.login.ActionRunner
import app.plugin.PluginManager
import app.skill.SkillManifest

/**
 * Draws the plugin's save button, reusing one remembered ActionRunner.
 */
class CachedActionContent(
    val state: MutableState<Map<String, String>>,
    val context: Context,
    val onOpen: () -> Unit,
    val pluginKey: String,
    val pluginManager: PluginManager,
    val plugin: SkillManifest,
) {
    @Composable
    operator fun invoke() {
        // The click action is rebuilt only when one of its inputs changes.
        val runner = remember(state, plugin, pluginManager, pluginKey, context, onOpen) {
            ActionRunner(state, context, onOpen, pluginKey, pluginManager, plugin)
        }
        TextButton(onClick = runner, content = PanelIcons.pluginIcon)
    }
}
