package app.backup

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.theme.ThemeColors

/**
 * Fixed content for a platform slot: variant 0 draws nothing, any other variant draws a fixed
 * title in the primary theme color.
 */
class ComposableSlot(val variant: Int) {

    @Composable
    operator fun invoke() {
        if (variant != 0) {
            Text("AI 伴侣皮肤 · 管理", color = ThemeColors.primary)
        }
    }

    companion object {
        @JvmField val defaultInstance = ComposableSlot(0)
        @JvmField val titledInstance = ComposableSlot(1)
    }
}
