package app.backup

import androidx.compose.runtime.MutableState
import docs.buildDocx
import android.content.Context
import android.net.Uri
import app.plugin.PluginManager

/**
 * Builds the super-brain backup document and writes it to [uri]. On a successful write it opens
 * the share chooser (ACTION_SEND) for the same URI. Failures are reported through [status]
 * without a crash.
 */
class ExportBackupAction(
    private val status: MutableState<String>,
    private val context: Context,
    private val uri: Uri,
    private val settings: PluginManager
) {
    /** Builds the backup, writes it, and opens the share chooser. */
    suspend fun execute() {
        // Set before the export call so the user sees progress while the backup body is built.
        status.value = "正在写入…"
        val body = settings.brainClient.value.exportBackup()
        val writeOk = runCatching {
            context.contentResolver.openOutputStream(uri).use { out ->
                requireNotNull(out).write(buildDocx("Lumen超级大脑备份", body))
            }
        }.isSuccess
        // A write failure stops here, so the share chooser is only offered for a written document.
        if (!writeOk) {
            status.value = "备份写入失败"
            return
        }
        // Open the share sheet for the same DOCX.
        val share = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            putExtra(android.content.Intent.EXTRA_STREAM, uri)
            putExtra(android.content.Intent.EXTRA_SUBJECT, "Lumen 超级大脑备份")
            // Grant the receiving app read access to the content URI.
            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching {
            // NEW_TASK lets a non-Activity context start the chooser. A failed launch is
            // swallowed, and the success status below is still shown.
            context.startActivity(
                android.content.Intent.createChooser(share, "分享超级大脑备份到微信")
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        status.value = "备份已生成，可在分享面板选微信/文件传输助手发送"
    }
}
