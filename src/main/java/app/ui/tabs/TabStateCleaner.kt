package app.ui.tabs

import K.Z0_2
import o.t0_2
import v1.h_2

/**
 * Once the current state matches the target state, reports each listed entry to [callbacks]
 * and drops the map entries of all other ids.
 */
class TabStateCleaner(
    private val tabStore: t0_2,
    private val tabMap: MutableMap<String, Any?>,
    private val tabs: Z0_2<List<h_2>>,
    private val callbacks: TabStateSource,
) {
    suspend fun run() {
        // Does nothing until the current state equals the target state.
        if (tabStore.a.d() == tabStore.d.value) {
            for (entry in tabs.value) {
                callbacks.b().b(entry)
            }
            // filterKeys builds a copy, so removing from tabMap during the loop is allowed. The
            // target's id is kept.
            val filtered = tabMap.filterKeys { it != (tabStore.d.value as h_2).m }
            for ((key) in filtered) {
                tabMap.remove(key)
            }
        }
    }
}
