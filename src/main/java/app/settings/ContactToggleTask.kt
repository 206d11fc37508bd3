/*
 * Saves the proactive-contact configuration for a requested on/off value and reports it through a
 * callback.
 */
package app.settings

import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableState
import app.companion.CompanionManager

/** 保存主动联系配置（打开/关闭时调用）并提示结果。 */
class ContactToggleTask(
    private val role: CompanionManager,
    private val value: Boolean,
    private val callback: (String) -> Unit,
    private val intensity: MutableState<Int>,
    private val limitDown: MutableState<Boolean>,
    private val ctx: MutableState<Boolean>,
    private val gps: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
    role.setProactive(value, intensity.value, limitDown.value, ctx.value, gps.value)
    // The text follows only the requested value; it is sent whenever setProactive returns without
    // throwing.
    callback(if (value) "已开启主动联系" else "已关闭主动联系")
}
}
