/*
 * Passes the code to memoryEngine.loginWithWechat and branches on the returned Result. On success
 * it shows a toast and then calls host.markVoiceEnabled. On failure it shows the exception
 * message, or a fixed failure text when the message is null.
 */
package app.plugin

import android.widget.Toast
import com.torlano.app.MainActivity

// 用授权码进行微信登录，并以 Toast 提示结果。
class WeChatLoginCallback(
    private val host: PluginManager,
    private val code: String,
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        host.memoryEngine.loginWithWechat(code)
            .onSuccess {
                Toast.makeText(activity, "微信登录成功", Toast.LENGTH_SHORT).show()
                host.markVoiceEnabled()
            }
            .onFailure { e ->
                Toast.makeText(activity, e.message ?: "微信登录失败", Toast.LENGTH_SHORT).show()
            }
    }
}
