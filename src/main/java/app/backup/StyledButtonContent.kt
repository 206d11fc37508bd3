package app.backup

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Draws a button with onClick and a label picked by kind.
 */
class StyledButtonContent(val onClick: () -> Unit, val kind: Int) {

    @Composable
    operator fun invoke() {
        // Kind 1 uses menuIcon and kind 0 uses infoIcon. Every other value uses addIcon.
        when (kind) {
            1 -> TextButton(onClick = onClick, content = PanelIcons.menuIcon)
            0 -> TextButton(onClick = onClick, content = PanelIcons.infoIcon)
            else -> TextButton(onClick = onClick, content = PanelIcons.addIcon)
        }
    }
}
