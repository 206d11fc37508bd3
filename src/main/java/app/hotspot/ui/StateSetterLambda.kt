package app.hotspot.ui

import androidx.compose.runtime.MutableState
import app.settings.ProfileTab

/**
 * Callback that writes one fixed value into a state. The value type depends on kind (String,
 * Boolean or ProfileTab), so the state must accept whatever its kind writes.
 */
class StateSetterLambda(private val state: MutableState<*>, private val kind: Int) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        // Several kinds write the same value. 6, 7, 9, 10 and 19 to 21 all select Home, and 22/26,
        // 23/27 and 24/28 pair up on the same strings.
        (state as MutableState<Any?>).value = when (kind) {
            0 -> "default"
            1, 3, 4, 17 -> true
            2 -> "working"
            5, 16, 18, 25 -> false
            6, 7, 9, 10, 19, 20, 21 -> ProfileTab.Home
            8 -> ProfileTab.Verify
            11 -> ProfileTab.Plans
            12 -> ProfileTab.Recharge
            13 -> ProfileTab.Rebate
            14 -> ProfileTab.Settings
            15 -> ProfileTab.Platform
            22, 26 -> "wechat"
            23, 27 -> "alipay"
            24, 28 -> "balance"
            // Every kind above 28 writes false.
            else -> false
        }
    }
}
