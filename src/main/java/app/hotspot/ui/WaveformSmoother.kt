/*
 * Loops until its coroutine is cancelled, updating levels in place once per pass; levels needs at
 * least 28 entries, and while inactive all bins decay toward zero.
 */
package app.hotspot.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// 每 24ms 把输入电平平滑到各频段上（上升快、下降慢），并递增帧计数。
internal class WaveformSmoother(
    private val active: Boolean,
    private val levels: FloatArray,
    private val levelSource: MutableState<List<Float>>,
    private val frameCounter: MutableState<Int>,
) {
    private val binCount = 28

    suspend fun smooth() {
        while (true) {
            val source = if (active) levelSource.value else emptyList()
            for (i in 0 until binCount) {
                val target = (if (i >= 0 && i < source.size) source[i] else 0.0f).toFloat()
                val current = levels[i]
                // A rise blends 0.65 of the target with 0.35 of the current level, so 0.2 toward
                // 1.0 gives 0.72. Otherwise the level just decays by 0.82, so 0.5 becomes 0.41.
                levels[i] = if (target > current) target * 0.65f + current * 0.35f else current * 0.82f
            }
            frameCounter.value = (frameCounter.value as Number).toInt() + 1
            delay(24L)
        }
    }
}
