package app.backup

import androidx.compose.runtime.MutableState
import docs.readTextFromUri
import android.content.Context
import android.net.Uri
import app.plugin.PluginManager

/**
 * Reads the backup text from [uri], hands it to the brain client's restore, and shows the
 * resulting message in [messageState]. An unreadable or blank document yields an error message.
 */
class ReadBackupAction(
    private val context: Context,
    private val uri: Uri,
    private val settings: PluginManager,
    private val messageState: MutableState<String>
) {
    /** Restores the backup from [uri] and surfaces the summary/error in the message slot. */
    suspend fun execute() {
        messageState.value = "正在读取恢复…"
        // Blank text, including an unreadable document, never reaches restoreBackup.
        val text = readTextFromUri(context, uri.toString())
        val summary = if (!text.isBlank()) {
            settings.brainClient.value.restoreBackup(text)
        } else {
            "无法读取该文档（请选导出的超级大脑备份 DOCX 或 txt）"
        }
        // Holds either restoreBackup's own message or the fixed error text.
        messageState.value = summary
    }
}
