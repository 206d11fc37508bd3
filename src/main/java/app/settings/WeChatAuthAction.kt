/*
 * Asks the API for an authorization URL, opens it in an external viewer, and reports each failure
 * through onError.
 */
package app.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.api.ApiClient

/** 微信登录：在外部打开授权页 */
suspend fun WeChatAuthAction(
    api: ApiClient,
    context: Context,
    onError: (String) -> Unit,
    wechatLoading: MutableState<Boolean>,
) {
    api.getWechatLoginUrl()
        .onSuccess { url ->
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                .onFailure { onError("无法打开微信授权页") }
        }
        .onFailure { onError(it.message ?: "微信登录暂不可用") }
    // Runs after both the success and failure branches, so the loading flag is cleared after
    // either outcome of the URL request.
    wechatLoading.value = false
}
