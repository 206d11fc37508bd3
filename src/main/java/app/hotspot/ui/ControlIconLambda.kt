package app.hotspot.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Icon content chosen by kind. 0 draws the stop icon and any other value draws the fullscreen
 * icon. Both use the captured tint.
 */
class ControlIconLambda(private val tint: Color, private val kind: Int) {
    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> Icon(Icons.Filled.Stop, "停止", tint = tint)
            else -> Icon(Icons.Filled.Fullscreen, "全屏", tint = tint)
        }
    }
}
