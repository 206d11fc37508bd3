/*
 * Switches memory visibility between dedicated and shared through the companion manager and
 * reports the new mode via the callback.
 */
package app.settings

import kotlinx.coroutines.CoroutineScope
import app.companion.CompanionManager

/** 记忆可见域开关：共享↔专属 切换。 */
class PrivateMemoryToggleTask(private val contextMenu: CompanionManager, private val apply: Boolean, private val callback: (String) -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
    contextMenu.setDedicatedMemory(apply)
    callback(if (apply) "已开启专属记忆" else "已切回共享记忆")
}
}
