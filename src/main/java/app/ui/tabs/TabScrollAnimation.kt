package app.ui.tabs

import o.N_2
import o.X_2
import o.a0_2
import v1.h_2

/** Seeks [host] to [offset]; at an offset of zero, settles it on [tab] through its transition. */
class TabScrollAnimation(
    private val offset: Float,
    private val host: a0_2,
    private val tab: h_2,
) {
    suspend fun run() {
        // Negative offsets match neither branch and do nothing.
        if (offset > 0) {
            host.t(offset, host.b.value)
        }
        if (offset == 0f) {
            val controller = host.e ?: return
            // Skips the transition when both current and target state already equal tab.
            if (host.c.value != tab || host.b.value != tab) {
                N_2.a(host.k, X_2(host, tab, controller))
            }
        }
    }
}
