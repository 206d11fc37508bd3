/*
 * Maps each item to a v_2 transform and carries a running float across keys in the shared
 * tabOffsets map; items whose b() is outside selectedTabs get a fixed zero transform.
 */
package app.ui.tabs

import K.Z0_2
import K.d0_2
import W2.g_2
import n.F
import n.G_2
import n.M_2
import n.l_2
import n.v_2
import v1.h_2

/** Builds the transform for a change between two entries, keeping a float per entry id in [tabOffsets]. */
class TabItemStateMapper(
    private val tabOffsets: MutableMap<String, Float>,
    private val stateSource: TabStateSource,
    private val positionProvider: (l_2) -> F,
    private val sizeProvider: (l_2) -> G_2,
    private val stateProvider: (l_2) -> M_2,
    private val selectedTabs: Z0_2<List<Any?>>,
    private val reversed: d0_2<Boolean>,
) : (l_2) -> v_2 {

    override fun invoke(item: l_2): v_2 {
        return if (item.b() in selectedTabs.value) {
            val key = (item.b() as h_2).m
            // Seeds a missing key with 0, so later lookups of that key find it.
            var currentIndex = tabOffsets[key] ?: 0f
            if (tabOffsets[key] == null) {
                tabOffsets[(item.b() as h_2).m] = 0f
            }

            if ((item.c() as h_2).m != (item.b() as h_2).m) {
                // Steps down when stateSource.c or reversed holds true and up otherwise, so a
                // stored 2 becomes 1 or 3.
                currentIndex = if (stateSource.c.value as Boolean || g_2.e(reversed)) {
                    currentIndex - 1.0f
                } else {
                    currentIndex + 1.0f
                }
            }

            // Stored under c()'s key so the next change that starts there continues from this
            // value.
            tabOffsets[(item.c() as h_2).m] = currentIndex
            v_2(
                positionProvider(item),
                sizeProvider(item),
                currentIndex,
                stateProvider(item),
            )
        } else {
            v_2(
                F.b,
                G_2.b,
                0.0f,
                M_2(true, n.e_2.h),
            )
        }
    }
}
