/*
 * Fetches a pairing code, opens a web page carrying that code in a browser, and writes the outcome
 * to the shared message state.
 */
package app.backup

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.plugin.PluginManager
import java.net.URLEncoder

internal class BindPageLauncher(
    private val api: PluginManager,
    private val context: Context,
    private val message: MutableState<String>,
) {
    suspend fun run() {
        val result = api.memoryEngine.getPairingCode()
        if (result.isSuccess) {
            val code = result.getOrThrow()
            // URL-encoding keeps the code intact as a single query value, so "a b&c" becomes
            // "a+b%26c".
            val url =
                "https://helio.example/mijia-bind.html?code=" + URLEncoder.encode(code, "UTF-8")
            // runCatching turns any exception from startActivity, such as no app able to open the
            // link, into an error message instead of a crash.
            val opened = runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                .onFailure { message.value = "无法打开浏览器：${it.message}" }
            if (opened.isSuccess) {
                message.value = "已打开米家绑定页，完成扫码后回来检查状态"
            }
        }
        result.onFailure { message.value = "绑定码获取失败：${it.message}" }
    }
}
