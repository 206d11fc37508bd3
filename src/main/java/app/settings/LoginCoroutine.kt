/*
 * Checks the login form held in Compose state, then signs in through ApiClient by SMS code or by
 * password and reports the outcome through onMessage. Every exit path, including both early
 * returns, sets loadingState to false, and onSuccess runs only after a successful login.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.api.ApiClient

class LoginCoroutine(
    private val onMessage: (String) -> Unit,
    private val repository: ApiClient,
    private val useCodeModeState: MutableState<Boolean>,
    private val codeInput: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val phoneInput: MutableState<String>,
    private val passwordInput: MutableState<String>,
    private val onSuccess: () -> Unit,
) {
    suspend fun execute() {
        if (useCodeModeState.value && codeInput.value.isBlank()) {
            onMessage("请输入验证码")
            loadingState.value = false
            return
        }
        if (!useCodeModeState.value && passwordInput.value.isBlank()) {
            onMessage("请输入密码")
            loadingState.value = false
            return
        }
        // The mode flag picks the call: code mode sends phoneInput with codeInput, otherwise
        // phoneInput with passwordInput; phoneInput itself is never checked for blankness here.
        val result =
            if (useCodeModeState.value) {
                repository.loginWithSms(phoneInput.value, codeInput.value)
            } else {
                repository.loginWithPassword(phoneInput.value, passwordInput.value)
            }
        result.onSuccess {
            onMessage("登录成功：${it.name}")
            onSuccess()
        }
        result.onFailure {
            onMessage(it.message ?: "登录失败")
        }
        loadingState.value = false
    }
}
