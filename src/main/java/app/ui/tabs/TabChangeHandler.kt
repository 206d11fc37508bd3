package app.ui.tabs

import D.E
import o.N_2
import o.S_2
import o.a0_2
import o.e_2
import o.t0_2
import p3.y_2
import v1.h_2

/**
 * Settles [host] on [tab]: runs its transition when the current state differs,
 * otherwise animates its float state down to zero.
 */
class TabChangeHandler(
    private val host: a0_2,
    private val tab: h_2,
    private val timing: t0_2,
) {
    suspend fun run(scope: y_2) {
        if (host.c.value != tab) {
            // Returns without change when host.e is null.
            val controller = host.e ?: return
            N_2.a(host.k, S_2(null, tab, null, host, controller))
        } else {
            // Divides by 1_000_000, so 300_000_000 becomes 300.
            val duration = timing.m.value / 1_000_000L
            val bar = host.h
            val target = bar.d()
            val spec = e_2.i(
                durationMillis = (bar.d() * duration).toInt(),
            )
            e_2.d(
                value = target,
                targetValue = 0f,
                animationSpec = spec,
                block = E(scope, host, tab, 5),
            )
        }
    }
}
