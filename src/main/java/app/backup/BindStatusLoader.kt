/*
 * Fetches the gateway status and writes either one summary line or a failure line to the shared
 * message.
 */
package app.backup

import androidx.compose.runtime.MutableState
import app.plugin.PluginManager

internal class BindStatusLoader(
    private val api: PluginManager,
    private val message: MutableState<String>,
) {
    suspend fun run() {
        val result = api.memoryEngine.getGatewayStatus()
        if (result.isSuccess) {
            val status = result.getOrThrow()
            val text =
                when {
                    status.bound && status.authorized -> "已绑定，你的设备数量：${status.deviceCount}"
                    status.bound -> "网关已创建，等待米家扫码授权"
                    status.message.isBlank() -> "尚未绑定米家账号"
                    else -> status.message
                }
            message.value = text
        }
        result.onFailure { message.value = "状态检查失败：${it.message}" }
    }
}
