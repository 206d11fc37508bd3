package app.backup

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.skill.SkillManifest
import app.theme.ThemeColors

/**
 * Draws a title made of the plugin name plus a fixed suffix, in the primary theme color.
 */
class PluginTitleContent(val plugin: SkillManifest, val kind: Int) {

    @Composable
    operator fun invoke() {
        // Kind 0 uses the details suffix. Every other kind uses the settings suffix. plugin.name is
        // read on each draw, so the title follows the current manifest field.
        when (kind) {
            0 -> Text(plugin.name + " · 插件详情", color = ThemeColors.primary)
            else -> Text(plugin.name + " · 设置", color = ThemeColors.primary)
        }
    }
}
