/*
 * Draw callback that paints 28 bottom-aligned rounded bars, one per amplitude entry. The bar
 * colour depends on the active flag. Reading tickState ties each redraw to that state.
 */
package app.hotspot.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import app.theme.ThemeColors

class WaveformDrawer(
    val amplitudes: FloatArray,
    val active: Boolean,
    val tickState: MutableState<*>
) : Function1<DrawScope, Unit> {
    override fun invoke(p1: DrawScope) {
        // Read only so that the canvas redraws when the state changes.
        (tickState.value as Number).toInt()
        val n = 28
        // Each bar gets an equal slot of width/28. Example: a width of 280 gives a 10 px slot.
        val gap = p1.size.width / n
        for (i in 0 until n) {
            // amplitudes must hold at least 28 values, or this index throws.
            val str = amplitudes[i]
            // Maps an amplitude of 0..1 to a height fraction of 0.08..0.98. Example: 0.5 becomes
            // 0.53.
            val clamped = str * 0.9f + 0.08f
            val pxHeight = (p1.size.height * clamped).coerceAtLeast(2.5f)
            val gapLen = gap * 0.18f
            // The bar starts 0.18 of a slot in and is 0.64 wide, leaving a 0.18 gap on the right.
            // Example: a 10 px slot puts bar i at 1.8 + 10i with a width of 6.4.
            val cx = gapLen + i * gap
            val col = if (active) ThemeColors.activeColor else ThemeColors.inactiveColor
            // The top is height minus the bar height, so bars grow upward from the bottom edge.
            val tl = Offset(cx, p1.size.height - pxHeight)
            val size = Size(gap * 0.64f, pxHeight)
            val corner = CornerRadius(with(p1) { 2.dp.toPx() }, with(p1) { 2.dp.toPx() })
            p1.drawRoundRect(color = col, topLeft = tl, size = size, cornerRadius = corner)
        }
    }
}
