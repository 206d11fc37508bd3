package app.ui.tabs

import androidx.compose.animation.core.SeekableTransitionState
import androidx.navigation.NavBackStackEntry

/** Seeks [host] to [offset]; at an offset of zero, settles it on [tab] through its transition. */
class TabScrollAnimation(
    private val offset: Float,
    private val host: SeekableTransitionState<NavBackStackEntry>,
    private val tab: NavBackStackEntry,
) {
    suspend fun run() {
        // Negative offsets match neither branch and do nothing.
        if (offset > 0) {
            host.seekTo(offset, host.targetState)
        }
        if (offset == 0f) {
            // Returns while host has no transition, and skips the transition when both current
            // and target state already equal tab.
            host.snapTo(tab)
        }
    }
}
