package app.login

import android.content.Context
import androidx.compose.runtime.MutableState
import app.backup.withConfigDefaults
import app.plugin.PluginManager
import app.plugin.SettingsApplier
import app.skill.SkillManifest
import kotlinx.coroutines.launch

/**
 * The save button of a plugin's settings: the edited values, with each untouched item's default,
 * go to SettingsApplier on the manager's scope; then [onOpen] closes the dialog.
 */
class ActionRunner(
    private val state: MutableState<Map<String, String>>,
    private val context: Context,
    private val onOpen: () -> Unit,
    private val pluginKey: String,
    private val pluginManager: PluginManager,
    private val plugin: SkillManifest,
) : () -> Unit {
    override fun invoke() {
        val values = withConfigDefaults(plugin, state.value)
        state.value = values
        pluginManager.scope.launch { SettingsApplier(pluginManager, pluginKey, values).apply() }
        onOpen()
    }
}
