/*
 * Increments the phase counter every 60 ms until the calling coroutine is cancelled.
 */
package app.voice

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

suspend fun phaseTickLoop(phase: MutableIntState) {
    while (true) {
        phase.intValue = phase.intValue + 1
        delay(60)
    }
}
