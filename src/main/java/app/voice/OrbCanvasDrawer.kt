/*
 * Draws a glowing orb into a DrawScope. An energy value scales the alpha and radius of four
 * concentric circles. While active, energy follows the clamped volume. Otherwise it follows a sine
 * of the phase counter, which phaseTickLoop can advance.
 */
package app.voice

import app.assistant.AssistantPhase
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.sin

class OrbCanvasDrawer(
    private val active: Boolean,
    private val status: AssistantPhase,
    private val volumeLevel: State<Float>,
    private val phase: MutableIntState,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            val volume = volumeLevel.value.coerceIn(0f, 1f)
            // Active: volume 0.5 gives 0.5 + 0.7 = 1.2, and the range is 0.5 to 1.9. Idle: 0.2 ±
            // 0.15 gives 0.05 to 0.35. One cycle takes about 78.5 ticks, roughly 4.7 s at 60 ms
            // per tick.
            val energy = if (active) {
                0.5f + volume * 1.4f
            } else {
                0.2f + sin(phase.intValue * 0.08f) * 0.15f
            }
            // Orb color is chosen by the phase's ordinal
            val orbColor = when (status.ordinal) {
                // Ordinals 0 and 3, and any above 7, use the default cyan.
                1 -> Color(0xFF7CFF4F)
                2 -> Color(0xFF37A0FF)
                4 -> Color(0xFFB06CFF)
                5 -> Color(0xFFC81414)
                6 -> Color(0xFFFFC832)
                7 -> Color(0xFF8FE3FF)
                else -> Color(0xFF9FF7FF)
            }

            // The centre sits a little above the middle. The unit scales with height only, so the
            // orb keeps its size when the width changes.
            val center = Offset(size.width * 0.5f, size.height * 0.44f)
            val unit = size.height * 0.046f
            // At energy 1.2 this outer halo has radius unit × 5.8 and alpha 0.11.
            drawCircle(orbColor.copy(alpha = 0.05f + energy * 0.05f), radius = unit * (4.6f + energy * 1.0f), center = center)
            drawCircle(
                orbColor.copy(alpha = 0.10f + energy * 0.10f),
                radius = unit * (2.9f + energy * 0.7f),
                center = center,
                style = Stroke(size.height * 0.006f),
            )
            // The two inner discs use fixed colours, so only the outer halo and ring carry the
            // phase colour.
            drawCircle(Color(0xFFBFF9FF).copy(alpha = 0.30f + energy * 0.55f), radius = unit * (1.1f + energy * 0.55f), center = center)
            drawCircle(Color.White.copy(alpha = 0.55f + energy * 0.45f), radius = unit * 0.5f * (1.0f + energy * 0.35f), center = center)
        }
    }
}
