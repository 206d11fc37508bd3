package app.login

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.theme.ThemeColors

/**
 * kind 0 draws the text in a dimmed secondary color; every other kind uses the default color.
 */
class LabelTextContent(val text: String, val kind: Int) {
    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> Text(text, color = ThemeColors.textSecondary.copy(alpha = 0.6f))
            else -> Text(text)
        }
    }
}
