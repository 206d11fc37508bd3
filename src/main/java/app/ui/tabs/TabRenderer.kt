/*
 * Renders a tab's entry through b_2.a with the wrapped content, and picks the entry from tabList
 * when scrolling is off.
 */
package app.ui.tabs

import androidx.compose.runtime.Composable
import D.D_2
import K.Z0_2
import K.d0_2
import T.c_2
import V0.b_2
import W2.g_2

/** Resolves which entry to render and renders its content through [content]. */
class TabRenderer(
    content: T.h_2,
    private val scrollable: d0_2<Boolean>,
    private val tabList: Z0_2<List<v1.h_2>>,
) {
    private val content: c_2 = content

    @Composable
    fun invoke(scope: n.h_2, tab: v1.h_2) {
        var entry: v1.h_2? = tab
        if (!g_2.e(scrollable)) {
            // Takes the last equal element or null, so nothing renders when tab is absent from
            // tabList.
            entry = tabList.value.findLast { it == tab }
        }
        if (entry != null) {
            b_2.a(entry, content, D_2(entry, 11, scope))
        }
    }
}
