package app.settings

import app.companion.CompanionManager

/** 记忆可见域开关：共享↔专属 切换。 */
suspend fun privateMemoryToggleTask(contextMenu: CompanionManager, apply: Boolean, callback: (String) -> Unit) {
    // True selects dedicated memory, false shared; the message follows the call.
    contextMenu.setDedicatedMemory(apply)
    callback(if (apply) "已开启专属记忆" else "已切回共享记忆")
}
