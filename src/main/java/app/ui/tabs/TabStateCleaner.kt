package app.ui.tabs

import androidx.compose.animation.core.Transition
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.ComposeNavigator

/**
 * Once the current state matches the target state, reports each listed entry to [callbacks]
 * and drops the map entries of all other ids.
 */
class TabStateCleaner(
    private val tabStore: Transition<NavBackStackEntry>,
    private val tabMap: MutableMap<String, Any?>,
    private val tabs: State<List<NavBackStackEntry>>,
    private val callbacks: ComposeNavigator,
) {
    suspend fun run() {
        // Does nothing until the current state equals the target state.
        if (tabStore.currentState == tabStore.targetState) {
            for (entry in tabs.value) {
                callbacks.onTransitionComplete(entry)
            }
            // filterKeys builds a copy, so removing from tabMap during the loop is allowed. The
            // target's id is kept.
            val filtered = tabMap.filterKeys { it != tabStore.targetState.id }
            for ((key) in filtered) {
                tabMap.remove(key)
            }
        }
    }
}
