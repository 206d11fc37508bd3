/*
 * Draws the orb from remembered mutable state. The particle lattice is built once. The
 * LaunchedEffect restarts AudioLevelLoop whenever status changes, and the loop writes the smoothed
 * energy, shown phase, speed, pulse and elapsed seconds. The Canvas hands those states to
 * OrbCanvasRenderer on every draw.
 */
package app.companion

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import app.assistant.AssistantPhase
import app.status.statusPalette
import app.voice.AudioLevelLoop
import app.voice.OrbCanvasRenderer
import app.voice.OrbPoint
import app.voice.OrbProjected
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The companion orb: a turning particle cloud coloured by the agent's [status] that swells with the
 * voice [level] (0..1). AudioLevelLoop smooths the level and eases the motion towards the phase's
 * palette; OrbCanvasRenderer draws each frame.
 */
@Composable
fun CompanionOrb(
    status: AssistantPhase,
    level: () -> Float,
    modifier: Modifier = Modifier,
    showRings: Boolean = true,
) {
    val particles = remember { orbParticles() }
    // The point list and the 24 offset buckets are kept across recompositions and passed to every
    // renderer call.
    val points = remember { ArrayList<OrbProjected>(particles.size) }
    val buckets = remember { Array(24) { ArrayList<Offset>() } }
    val smoothed = remember { mutableFloatStateOf(0f) }
    // Keyed on status, so a new phase resets the shown phase to it.
    val shown = remember(status) { mutableStateOf(status) }
    // speed and pulse start from the first phase's palette and are not reset when status changes;
    // the loop moves them.
    val speed = remember { mutableFloatStateOf(statusPalette(status).speed) }
    val pulse = remember { mutableFloatStateOf(statusPalette(status).amplitude) }
    val seconds = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(status) {
        AudioLevelLoop(status, level, smoothed, shown, speed, pulse, seconds).loop()
    }
    // Reading shown.value here makes the composable recompose when the loop changes the shown
    // phase.
    val palette = statusPalette(shown.value)
    val high = palette.highColors
    // The glow fades from the palette's high colour at alpha 90 to fully transparent.
    val glow = Brush.radialGradient(
        listOf(Color(high[0], high[1], high[2], 90), Color(high[0], high[1], high[2], 0)),
    )
    Canvas(modifier) {
        OrbCanvasRenderer(
            points, particles, palette, glow, showRings, buckets, false,
            speedState = speed, pulseState = pulse, energyState = smoothed, phaseState = seconds,
        ).invoke(this)
    }
}

/** 480 points spread evenly over a sphere (Fibonacci lattice); every fourth sits inside, dimmer. */
private fun orbParticles(): List<OrbPoint> = List(480) { i ->
    val y = 1f - 2f * (i + 0.5f) / 480f
    // The radius of the ring at height y, which keeps the point on the unit sphere before scaling.
    val r = sqrt(1f - y * y)
    // The golden angle in radians per index; for example, i = 1 turns by about 2.4 rad.
    val theta = i * 2.399963f
    val inner = i % 4 == 0
    // Example: i = 0 gives y ≈ 0.998, is an inner point and is scaled by 0.42.
    val radius = if (inner) 0.42f else 0.72f
    OrbPoint(cos(theta) * r * radius, y * radius, sin(theta) * r * radius, inner)
}
