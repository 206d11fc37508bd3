/*
 * Requests an SMS code for the number in phoneState, sets countdown to 60 on success and reports
 * the result through onResult; loadingState is set to false either way.
 */
package app.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.api.ApiClient

class SendCodeCoroutine(
    private val repository: ApiClient,
    private val phoneState: MutableState<String>,
    private val onResult: (String) -> Unit,
    private val countdown: MutableIntState,
    private val loadingState: MutableState<Boolean>,
) {
    suspend fun execute() {
        val result = repository.sendSmsCode(phoneState.value, null)
        result.onSuccess {
            // countdown is changed only on success, so after a failed send it keeps its previous
            // value.
            countdown.intValue = 60
            onResult("验证码已发送")
        }
        result.onFailure {
            onResult(it.message ?: "验证码发送失败")
        }
        loadingState.value = false
    }
}
