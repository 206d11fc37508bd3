/*
 * Signs out locally by removing the stored platform token and clearing both platform states, then
 * reports a fixed message.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.api.ApiClient

internal suspend fun PlatformLogoutJob(
    repository: ApiClient,
    onDone: (String) -> Unit,
    userState: MutableState<Any?>,
    platformState: MutableState<Any?>,
) {
    repository.store.remove("platform_token")
    userState.value = null
    platformState.value = null
    onDone(
        "已退出平台账号"
    )
}
