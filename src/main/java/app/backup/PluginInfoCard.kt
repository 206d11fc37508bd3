/*
 * Renders a read-only summary of a skill manifest in a vertically scrolling column. It shows four
 * label-value rows for id, version, author and category, then the description. A permissions line
 * and a list of config item labels follow, each only when non-empty.
 */
package app.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.skill.SkillManifest
import app.theme.ThemeColors
import app.ui.AppComposables

// Scrollable list of the fields of a plugin manifest
@Composable
internal fun PluginInfoCard(
    padding: Float,
    info: SkillManifest,
) {
    // padding is read as dp and applied top and bottom only; the remembered scroll state keeps the
    // position across recompositions.
    Column(
        modifier = Modifier.padding(vertical = padding.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        AppComposables.labelValueRow("ID", info.id)
        AppComposables.labelValueRow("版本", info.version)
        AppComposables.labelValueRow("作者", info.author)
        AppComposables.labelValueRow("分类", info.category)
        Text("简介", color = ThemeColors.TextMuted, style = MaterialTheme.typography.labelSmall)
        Text(
            info.description,
            color = ThemeColors.TextPrimary,
            style = MaterialTheme.typography.bodySmall,
        )
        // Permissions are joined into one line with the 、 separator and tinted with the notice
        // color.
        if (info.permissions.isNotEmpty()) {
            Text(
                "权限：${info.permissions.joinToString("、")}",
                color = ThemeColors.Notice,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (info.config.isNotEmpty()) {
            Text("配置项：", color = ThemeColors.TextMuted, style = MaterialTheme.typography.labelSmall)
            // Only each config item's label is shown, not its key or default.
            for (item in info.config) {
                Text(
                    "⚙ " + item.label,
                    color = ThemeColors.Accent,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
