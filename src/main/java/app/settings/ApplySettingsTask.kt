package app.settings

import androidx.compose.runtime.MutableState
import app.companion.CompanionManager

/** 按当前界面状态重新保存主动联系配置。 */
suspend fun applySettingsTask(zone: CompanionManager, value: Boolean, privateMemory: MutableState<Boolean>, ctx: MutableState<Int>, gps: MutableState<Boolean>, proactive: MutableState<Boolean>) {
    // The value parameter goes in as the third argument; the rest come from UI state.
    zone.setProactive(privateMemory.value, ctx.value, value, gps.value, proactive.value)
}
