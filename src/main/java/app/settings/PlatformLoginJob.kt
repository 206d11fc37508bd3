/*
 * Signs in to the platform with the trimmed account and the untrimmed password, stores the
 * returned token, then fetches the dashboard before reporting through label.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.api.ApiClient

internal suspend fun PlatformLoginJob(
    repository: ApiClient,
    accountState: MutableState<String>,
    passwordState: MutableState<String>,
    label: (String) -> Unit,
    tokenState: MutableState<Any?>,
    userInfoState: MutableState<Any?>,
    loadingState: MutableState<Any?>,
) {
    repository.loginWithPassword(
        phone = accountState.value.trim(),
        password = passwordState.value,
    ).onSuccess {
        tokenState.value = it
        // A failed dashboard fetch is ignored, so the login still counts as successful and
        // userInfoState keeps its previous value.
        repository.getDashboard().onSuccess { info ->
            userInfoState.value = info
        }
        label("平台登录成功：${it.name}")
    }.onFailure {
        label(
            it.message
                ?: "平台登录失败"
        )
    }
    // Runs after either branch, so the loading flag clears whether the login succeeded or failed.
    loadingState.value = false
}
