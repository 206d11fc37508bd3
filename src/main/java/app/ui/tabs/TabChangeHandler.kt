package app.ui.tabs

import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Settles [host] on [tab]: runs its transition when the current state differs,
 * otherwise animates its float state down to zero.
 */
class TabChangeHandler(
    private val host: SeekableTransitionState<NavBackStackEntry>,
    private val tab: NavBackStackEntry,
    private val timing: Transition<NavBackStackEntry>,
) {
    suspend fun run(scope: CoroutineScope) {
        if (host.currentState != tab) {
            // Returns without change while host has no transition.
            host.animateTo(tab)
        } else {
            // Divides by 1_000_000, so 300_000_000 becomes 300.
            val duration = timing.totalDurationNanos / 1_000_000L
            val target = host.fraction
            val spec = tween<Float>(
                durationMillis = (host.fraction * duration).toInt(),
            )
            animate(
                initialValue = target,
                targetValue = 0f,
                animationSpec = spec,
                block = { value, _ -> scope.launch { TabScrollAnimation(value, host, tab).run() } },
            )
        }
    }
}
