/*
 * Imports a role pack from a content Uri, reports the outcome, then reloads the name and persona
 * fields from the profile.
 */
package app.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.companion.CompanionManager
import kotlinx.coroutines.CoroutineScope

/** 导入本地角色包。 */
class RolePackImportTask(private val contextMenu: CompanionManager, private val callback: (String) -> Unit, private val context: Context, private val uri: Uri, private val nameInput: MutableState<String>, private val titleInput: MutableState<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
    val bytes = runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
    val msg = if (bytes == null) "无法读取角色包" else contextMenu.importRole(bytes)
    // The fields below are reset even when reading or importing failed, so unsaved edits are
    // replaced by the current profile.
    callback(msg)
    // 导入后刷新编辑框到新人格档案。
    nameInput.value = contextMenu.profile.value.name
    titleInput.value = contextMenu.profile.value.persona
}
}
