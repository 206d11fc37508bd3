package app.memory

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import androidx.navigation.PopUpToBuilder
import app.theme.DividerColor
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

/**
 * Small builder callbacks chosen by kind: 7 the TTS request's audio parameters, 27 the bottom bar's
 * top divider, 28 the tab navigation's pop-up (the popped tabs keep their state).
 */
class LambdaAction(private val kind: Int) : (Any?) -> Unit {
    override fun invoke(target: Any?) {
        when (kind) {
            7 -> (target as JsonObjectBuilder).apply {
                put("format", "mp3")
                put("sample_rate", 24000)
            }
            27 -> with(target as DrawScope) {
                drawLine(DividerColor, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1.dp.toPx())
            }
            else -> (target as PopUpToBuilder).saveState = true
        }
    }
}
