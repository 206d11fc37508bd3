/*
 * Builds a Compose outline for a regular hexagon centred in the given size, its radius half the
 * smaller dimension, traced as one closed path.
 */
package app.settings

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.cos
import kotlin.math.sin

class HexagonShape : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val radius = size.minDimension / 2f
        val path = Path().apply {
            for (index in 0 until 6) {
                // Starts at -90 degrees, the top point since screen y grows downward, then steps
                // 60 degrees clockwise; a 100x60 size gives radius 30.
                val angle = Math.toRadians((-90.0) + index * 60.0)
                val x = size.width / 2f + (radius * cos(angle)).toFloat()
                val y = size.height / 2f + (radius * sin(angle)).toFloat()
                if (index == 0) {
                    moveTo(x, y)
                } else {
                    lineTo(x, y)
                }
            }
            close()
        }
        return Outline.Generic(path)
    }
}
