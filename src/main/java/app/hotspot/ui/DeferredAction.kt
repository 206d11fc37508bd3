/*
 * Wraps one deferred UI action as a callable object: kind picks the branch, and first and second
 * are cast to whatever that branch needs. A mismatched pairing therefore throws ClassCastException
 * only when the action is invoked, not when it is built. Unknown kinds do nothing and return Unit.
 */
package app.hotspot.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.activity.result.ActivityResultLauncher
import app.agent.SearchItem
import app.agent.WorkFile
import app.companion.Role
import app.assistant.HotspotItem
import app.member.MemberState
import app.plugin.PluginManager
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeferredAction(
    private val first: Any?,
    private val kind: Int,
    private val second: Any?,
) : () -> Any? {

    /**
     * Builds a stop-the-agent-then-run action: the action goes into first, the module into second,
     * and kind 4 is selected.
     */
    constructor(module: PluginManager, action: () -> Unit) : this(action, 4, module)

    override fun invoke(): Any? = when (kind) {
        0 -> {
            // Kind 0: the wait runs in a new coroutine of the given scope, so invoke returns at
            // once.
            val start = AwaitServiceStart(second as PluginManager)
            (first as CoroutineScope).launch { start.run() }
            Unit
        }
        1 -> {
            val context = second as Context
            val session = first as SearchItem
            // Kind 1: a blank URL opens nothing, and a failing startActivity, such as when no app
            // handles the link, is swallowed.
            if (!session.url.isBlank()) {
                runCatching { context.startActivity(Intent("android.intent.action.VIEW", Uri.parse(session.url))) }
            }
            Unit
        }
        2 -> {
            val context = first as Context
            val document = second as WorkFile
            // Kind 2: a URI that fails to parse skips sharing silently. The MIME type follows
            // format, so "docx" gets the Word type and any unknown format gets octet-stream.
            runCatching { Uri.parse(document.uri) }.getOrNull()?.let { uri ->
                val mime = when (document.format) {
                    "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                    "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                    "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                    else -> "application/octet-stream"
                }
                val send = Intent("android.intent.action.SEND")
                    .setType(mime)
                    .putExtra("android.intent.extra.STREAM", uri)
                    .putExtra("android.intent.extra.SUBJECT", document.name)
                    .addFlags(1)
                runCatching {
                    // The chooser starts as a new task; if starting it throws, a short toast asks
                    // the user to retry.
                    context.startActivity(Intent.createChooser(send, "分享「${document.name}」到微信").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure {
                    Toast.makeText(context, "分享失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }
            Unit
        }
        // Kind 4 calls stop on the agent before running the callback.
        4 -> {
            (second as PluginManager).agentController.stop()
            (first as () -> Unit).invoke()
            Unit
        }
        3 -> {
            (first as (Any?) -> Unit).invoke(second)
            Unit
        }
        5 -> {
            // Kind 5: the toast still shows when no clipboard manager is available and nothing was
            // copied.
            val c = first as Context
            (c.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                ?.setPrimaryClip(ClipData.newPlainText("torlano", second as String))
            Toast.makeText(c, "已复制到大屏内容", Toast.LENGTH_SHORT).show()
        }
        6 -> {
            val id = (second as Role).id
            (first as (String) -> Unit).invoke(id)
            Unit
        }
        7 -> {
            val id = (second as HotspotItem).title
            (first as (String) -> Unit).invoke(id)
            Unit
        }
        8 -> {
            (second as MutableState<MemberState?>).value = first as MemberState?
            Unit
        }
        // Kind 9: the status text is set before the launch, and the suggested file name ends with
        // today's date in LocalDate's ISO form plus ".docx".
        9 -> {
            (second as MutableState<String>).value = "正在生成备份文档…"
            (first as ActivityResultLauncher<String>).launch("WaspAI超级大脑备份_" + LocalDate.now() + ".docx")
            Unit
        }
        else -> Unit
    }
}
