/*
 * Samples an audio level from a callback once per accepted frame and smooths it into a shared
 * float state. It then eases two offset states toward phase-dependent targets from statusPalette,
 * pulling them further when there is voice. Each accepted frame also republishes the phase,
 * switching Listening to Recognizing on loud input, and stores the frame clock in seconds. The
 * phase it tests is fixed at construction, so reacting to a new phase needs a new instance. The
 * loop has no exit of its own and stops only when its coroutine is cancelled.
 */
package app.voice

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import app.assistant.AssistantPhase
import app.status.statusPalette

class AudioLevelLoop(
    val assistantState: AssistantPhase,
    val levelSource: () -> Float,
    val level: MutableFloatState,
    val stateHolder: MutableState<AssistantPhase>,
    val offsetX: MutableFloatState,
    val offsetY: MutableFloatState,
    val elapsedSeconds: MutableFloatState
) {
    // Runs every frame; updates are throttled by the current phase and level
    suspend fun loop() {
        // Starting at zero lets the first frame through once the frame clock has reached one
        // interval.
        var lastFrameTime: Long = 0L
        while (true) {
            // An endless animation: a test host with an infinite-animation policy can stop it and settle.
            val frameTimeNanos: Long = withInfiniteAnimationFrameNanos { it }
            // Example: level 0.1 or Speaking gives 33,333,333 ns, about 30 updates a second.
            // Listening, Thinking or Idle gives 50 ms, and any other phase gives 100 ms.
            val frameIntervalNanos: Long = when {
                level.floatValue > 0.08f || assistantState == AssistantPhase.Speaking -> 33_333_333L
                assistantState == AssistantPhase.Listening || assistantState == AssistantPhase.Thinking || assistantState == AssistantPhase.Idle -> 50_000_000L
                else -> 100_000_000L
            }
            if (frameTimeNanos - lastFrameTime >= frameIntervalNanos) {
                // The level is clamped to 0..1, and anything at or below 0.04 is treated as
                // silence so that noise lets the level decay.
                val raw: Float = levelSource().coerceIn(0.0f, 1.0f)
                var f: Float = 0.0f
                if (raw > 0.04f) {
                    f = raw
                }
                // Fast attack and slow release: with level 0.2, a rising input of 0.6 closes half
                // the gap to give 0.4, while falling input multiplies the level by 0.9, so 0.4
                // becomes 0.36.
                val nextLevel: Float = if (f > level.floatValue) {
                    (f - level.floatValue) * 0.5f + level.floatValue
                } else {
                    level.floatValue * 0.9f
                }
                level.floatValue = nextLevel
                var nextState: AssistantPhase = assistantState
                // This uses raw with a 0.05 threshold, just above the 0.04 gate. stateHolder is
                // written on every accepted frame, even when the phase is unchanged.
                if (assistantState == AssistantPhase.Listening && raw > 0.05f) {
                    nextState = AssistantPhase.Recognizing
                }
                stateHolder.value = nextState
                val palette: OrbConfig = statusPalette(stateHolder.value)
                // Eases offsetX 20% and offsetY 15% of the way toward the palette's speed and
                // amplitude. With voice present, the block below pulls them further.
                offsetX.floatValue = (palette.speed - offsetX.floatValue) * 0.2f + offsetX.floatValue
                offsetY.floatValue = (palette.amplitude - offsetY.floatValue) * 0.15f + offsetY.floatValue
                if (raw > 0.04f) {
                    // With raw 0.5, Speaking gives targets of 0.08 for X and 1.1 for Y, while
                    // other phases give 0.31 and 1.8.
                    if (assistantState == AssistantPhase.Speaking) {
                        offsetX.floatValue = (0.1f * raw + 0.03f - offsetX.floatValue) * 0.4f + offsetX.floatValue
                        offsetY.floatValue = (raw * 0.6f + 0.8f - offsetY.floatValue) * 0.2f + offsetY.floatValue
                    } else {
                        offsetX.floatValue = (0.5f * raw + 0.06f - offsetX.floatValue) * 0.4f + offsetX.floatValue
                        offsetY.floatValue = (raw * 1.8f + 0.9f - offsetY.floatValue) * 0.2f + offsetY.floatValue
                    }
                }
                // lastFrameTime changes only on accepted frames, so skipped frames count toward
                // the next interval.
                elapsedSeconds.floatValue = frameTimeNanos / 1.0E9f
                lastFrameTime = frameTimeNanos
            }
        }
    }
}
