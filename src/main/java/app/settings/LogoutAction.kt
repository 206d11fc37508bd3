/*
 * Removes the stored platform token, then sets loggedIn to false and shows a signed-out status
 * message.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.api.ApiClient

/** 退出登录：移除 platform_token，重置登录状态并给出提示 */
suspend fun onLogout(
    loggedIn: MutableState<Boolean?>,
    statusText: MutableState<String>,
    accountRepository: ApiClient,
) {
    accountRepository.store.remove("platform_token")
    loggedIn.value = false
    statusText.value = "已退出登录"
}
