package app.settings

import androidx.compose.runtime.MutableState
import app.companion.CompanionManager

/** 保存主动联系配置（打开/关闭时调用）并提示结果。 */
suspend fun contactToggleTask(
    role: CompanionManager,
    value: Boolean,
    callback: (String) -> Unit,
    intensity: MutableState<Int>,
    limitDown: MutableState<Boolean>,
    ctx: MutableState<Boolean>,
    gps: MutableState<Boolean>,
) {
    // All current UI values are saved together with the new on/off value, not just the toggle.
    role.setProactive(value, intensity.value, limitDown.value, ctx.value, gps.value)
    callback(if (value) "已开启主动联系" else "已关闭主动联系")
}
