/*
 * Pushes the current screen state into the proactive-contact settings; each MutableState is read
 * when the task is invoked, not when it is built.
 */
package app.settings

import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableState
import app.companion.CompanionManager

/** 按当前界面状态重新保存主动联系配置。 */
class ApplySettingsTask(private val zone: CompanionManager, private val value: Boolean, private val privateMemory: MutableState<Boolean>, private val ctx: MutableState<Int>, private val gps: MutableState<Boolean>, private val proactive: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
    zone.setProactive(privateMemory.value, ctx.value, value, gps.value, proactive.value)
}
}
