/*
 * Immutable display data for a skill plugin, including its icon and accent color.
 */
package app.backup

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class SkillPlugin(
    val id: String,
    val name: String,
    val desc: String,
    val icon: ImageVector,
    val accent: Color,
    val category: String,
)
