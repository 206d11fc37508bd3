package app.login

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.plugin.PluginManager
import app.plugin.SettingsApplier
import app.skill.SkillManifest
import kotlinx.coroutines.launch

/**
 * The Save button of a plugin's settings form (CachedActionContent): stores and applies the
 * edited [values] under [pluginKey] on the container's scope, then closes the form.
 */
class ActionRunner(
    private val values: MutableState<Map<String, String>>,
    private val context: Context,
    private val onClose: () -> Unit,
    private val pluginKey: String,
    private val container: PluginManager,
    private val plugin: SkillManifest,
) : () -> Unit {
    override fun invoke() {
        val config = values.value
        container.scope.launch { SettingsApplier(container, pluginKey, config).apply() }
        Toast.makeText(context, "已保存「${plugin.name}」的设置", Toast.LENGTH_SHORT).show()
        onClose()
    }
}
