/*
 * Imports a role pack chosen by Uri and refreshes the name and persona inputs from the manager's
 * profile after reporting the outcome.
 */
package app.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.companion.CompanionManager
import kotlinx.coroutines.CoroutineScope

/** 导入本地角色包并刷新编辑框。 */
class RolePackReloadTask(private val contextCache: CompanionManager, private val callback: (String) -> Unit, private val ctx: Context, private val uri: Uri, private val nameInput: MutableState<String>, private val titleInput: MutableState<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
    // Failures yield null.
    val bytes = runCatching {
        ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
    val msg = if (bytes == null) "无法读取角色包" else contextCache.importRole(bytes)
    callback(msg)
    // This runs on every path, so a failed import still overwrites unsaved edits with the current
    // profile.
    nameInput.value = contextCache.profile.value.name
    titleInput.value = contextCache.profile.value.persona
}
}
