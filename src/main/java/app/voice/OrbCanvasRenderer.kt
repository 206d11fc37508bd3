/*
 * Draws an animated particle orb on a Compose canvas on each call. Each particle's 3D position is
 * scaled by a sum of sine waves driven by energy and pulse, then rotated, tilted and projected
 * into the points list with a size and a depth. The canvas then gets a glow disc, 14 orbiting
 * sparks, optional elliptical rings and finally the particles. Particles are sorted into buckets
 * by depth band and size class, so each group is painted with one drawPoints call and one color.
 * Both points and buckets are cleared and refilled on every call.
 */
package app.voice

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import app.theme.ThemeColors
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class OrbCanvasRenderer(
    val points: ArrayList<OrbProjected>,
    val particleParams: List<OrbPoint>,
    val palette: OrbConfig,
    val glowBrush: Brush,
    val showRings: Boolean,
    val buckets: Array<ArrayList<Offset>>,
    val highContrast: Boolean,
    val speedState: MutableFloatState,
    val pulseState: MutableFloatState,
    val energyState: MutableFloatState,
    val phaseState: MutableFloatState
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        val centerX: Float = drawScope.size.width / 2.0f
        val centerY: Float = drawScope.size.height / 2.0f
        val scale: Float = drawScope.size.minDimension / 2.0f
        // Small canvases draw only every n-th particle
        val particleEvery: Int = if (drawScope.size.minDimension <= with(drawScope) { 100.dp.toPx() }) {
            // Example: a 90 dp canvas draws every 6th particle, a 150 dp canvas every 3rd, and
            // anything larger every 2nd.
            6
        } else if (drawScope.size.minDimension <= with(drawScope) { 160.dp.toPx() }) {
            3
        } else {
            2
        }
        val speed: Float = speedState.floatValue
        val pulse: Float = pulseState.floatValue
        val energy: Float = energyState.floatValue
        // active, the phase scaled by speed, drives every time-varying wave and spin below.
        val active: Float = phaseState.floatValue * speed
        val tilt: Float = sin(0.15f * active) * 0.06f + 0.22f
        // yaw depends only on speed, not on active, so the rotation angle is constant for a given
        // speed: speed 1 gives 0.48 rad.
        val yaw: Float = speed * 0.008f * 60.0f
        val cosYaw: Float = cos(yaw)
        val sinYaw: Float = sin(yaw)
        val cosTilt: Float = cos(tilt)
        val sinTilt: Float = sin(tilt)
        points.clear()
        var index = 0
        while (index < particleParams.size) {
            val particle3D: OrbPoint = particleParams[index]
            val wave: Float = sin(6.0f * active + particle3D.y * 6.0f) * pulse * 0.18f
            val mm: Float = sin(1.1f * active + 2.3f * particle3D.x) * cos(active * 0.8f + 1.9f * particle3D.y) * 0.38f +
                sin(1.4f * active + 3.1f * particle3D.y) * cos(active * 0.6f + 2.7f * particle3D.z) * 0.3f +
                sin(0.9f * active + 1.7f * particle3D.z) * cos(1.2f * active + 3.3f * particle3D.x) * 0.3f +
                sin(2.1f * active + (4.3f * particle3D.y + 5.1f * particle3D.x)) * 0.14f
            // Radius factor: with energy and pulse at 0 it is exactly 1. mm never exceeds ±1.12,
            // so energy sets how far particles swell or shrink.
            val f23: Float = mm * energy + 1.0f + wave
            val f4: Float = particle3D.x * f23
            val f5: Float = particle3D.y * f23
            val f6: Float = particle3D.z * f23
            // Rotate around the vertical axis, then tilt towards the viewer
            val rotX: Float = f6 * sinYaw + f4 * cosYaw
            val rotZ: Float = f6 * cosYaw - f4 * sinYaw
            val rotY: Float = f5 * cosTilt - rotZ * sinTilt
            // depth maps the rotated z plus 1.5 into thirds: a point with rotated z and y of 0
            // gets 0.5. Values outside 0..1 are clamped later when bucketing.
            val depth: Float = (rotZ * cosTilt + f5 * sinTilt + 1.5f) / 3.0f
            // Inner particles stay between 0.4 and 0.9. Outer ones grow with depth and energy:
            // depth 1 and energy 0.5 give 2.4.
            val pointSize: Float = if (particle3D.inner) 0.5f * depth + 0.4f else energy * 2.0f + (0.8f * depth + 0.6f)
            // Screen y is subtracted because canvas y grows downward.
            points.add(OrbProjected(rotX * scale + centerX, centerY - rotY * scale, pointSize, depth))
            index += particleEvery
        }
        val high: IntArray = palette.highColors
        // highColors must hold at least three channels. Alpha is fixed here and overridden per
        // draw.
        val endgame: Color = Color(high[0], high[1], high[2], 255)
        drawScope.drawCircle(glowBrush, scale, Offset(centerX, centerY))
        drawScope.drawCircle(endgame.copy(alpha = 0.22f), scale * 0.34f, Offset(centerX, centerY))
        val endgame2: Color = Color(124, 242, 255, 255)
        val outerMul: Float = pulse * 0.6f + 1.0f
        for (i in 0 until 14) {
            // Each spark gets a fixed base angle from its index. Its angular speed varies over
            // five groups through i % 5.
            val out: Float = i * 2.399963f
            val theta: Float = active * 0.5f * (i % 5 * 0.13f + 0.6f) + out
            // intensity stays within ±0.9, so the square root below never goes negative; it fixes
            // each spark's height on the orbit.
            val intensity: Float = sin(out * 1.7f) * 0.9f
            // The orbit radius wobbles between 0.83 and 0.97 of scale, widened by up to 60% of
            // pulse.
            val orbit: Float = (sin(theta * 0.8f) * 0.07f + 0.9f) * scale * outerMul
            val px: Float = cos(theta) * orbit * sqrt(1.0f - intensity * intensity) + centerX
            val py: Float = centerY - sin(intensity * 1.2f) * orbit
            drawScope.drawCircle(endgame2.copy(alpha = 0.18f), with(drawScope) { 3.2.dp.toPx() }, Offset(px, py))
            drawScope.drawCircle(endgame2.copy(alpha = 0.85f), with(drawScope) { 1.4.dp.toPx() }, Offset(px, py))
        }
        if (showRings) {
            for (ringIndex in 0 until 2) {
                val spanV: Float = ringIndex.toFloat()
                // Ring 0 is 0.94 of scale wide with a 0.34 height ratio, and ring 1 is 0.96 wide
                // with a 0.58 ratio. Ring 1 is turned 1.0472 rad further, and both spin at 0.25
                // per unit of active.
                val rx: Float = (0.02f * spanV + 0.94f) * scale * outerMul
                val ry: Float = (0.24f * spanV + 0.34f) * rx
                val ringRot: Float = spanV * 1.0472f + 0.25f * active
                val ring: Path = Path()
                // 65 steps run from 0 to 2π, so the last point lands on the first and closes the
                // ellipse.
                for (step in 0..64) {
                    val angle: Float = step.toFloat() / 64 * 2.0f * 3.1415927f
                    val theta2: Float = cos(angle) * rx
                    val theta3: Float = sin(angle) * ry
                    val lx: Float = cos(ringRot) * theta2 - sin(ringRot) * theta3
                    val ly: Float = cos(ringRot) * theta3 + theta2 * sin(ringRot)
                    val x: Float = centerX + lx
                    val y: Float = centerY - ly * 0.9f
                    if (step == 0) {
                        ring.moveTo(x, y)
                    } else {
                        ring.lineTo(x, y)
                    }
                }
                drawScope.drawPath(ring, ThemeColors.RingColor.copy(alpha = 0.3f), style = Stroke(width = with(drawScope) { 1.dp.toPx() }))
            }
        }
        // Group points into 8 depth bands x 3 size classes
        buckets.forEach { it.clear() }
        for (pt in points) {
            // Depth is scaled by 7, truncated and clamped, so only depth of at least 1.0 reaches
            // band 7; depth 0.5 gives band 3.
            val type: Int = (pt.depth * 7.0f).toInt().coerceIn(0, 7)
            val z: Float = pt.rf
            // The index is band × 3 plus the size class (below 0.9, below 1.5, or larger), so
            // buckets must hold at least 24 lists.
            buckets[type * 3 + when {
                z < 0.9f -> 0
                z < 1.5f -> 1
                else -> 2
            }].add(Offset(pt.sx, pt.sy))
        }
        val scaleRef: Float = scale / 100.0f
        // Without high contrast, dots are 1.35× wider and 0.2 more opaque.
        val bias: Float = if (highContrast) 1.0f else 1.35f
        val hcAlpha: Float = if (highContrast) 0.0f else 0.2f
        // Bands are painted from 0 to 7, so higher-depth points are drawn over lower ones.
        for (band in 0 until 8) {
            val t: Float = band / 7.0f
            val low: IntArray = palette.lowColors
            // The color blends from lowColors at band 0 to highColors at band 7. Alpha rises from
            // 0.42 to 1.0, plus 0.2 without high contrast, and is clamped to 255.
            val cr: Int = ((high[0] - low[0]) * t + low[0]).toInt().coerceIn(0, 255)
            val cg: Int = ((high[1] - low[1]) * t + low[1]).toInt().coerceIn(0, 255)
            val cb: Int = ((high[2] - low[2]) * t + low[2]).toInt().coerceIn(0, 255)
            val clr: Color = Color(cr, cg, cb, ((t * 0.58f + 0.42f + hcAlpha) * 255).toInt().coerceIn(0, 255))
            for (bucketI in 0 until 3) {
                val list: ArrayList<Offset> = buckets[band * 3 + bucketI]
                if (list.isNotEmpty()) {
                    // Width is 1.15, 1.8 or 2.5 times scale/100 by size class: with a scale of 200
                    // and no high contrast, class 2 is drawn 6.75 px wide.
                    val rad2: Float = (if (bucketI != 0) (if (bucketI != 1) 2.5f else 1.8f) else 1.15f) * scaleRef * bias
                    drawScope.drawPoints(list, PointMode.Points, clr, rad2, StrokeCap.Round)
                }
            }
        }
    }
}
