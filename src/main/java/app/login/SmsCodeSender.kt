/*
 * Requests a registration SMS code for a phone number and reports the outcome through shared
 * Compose state: loading is cleared, success starts a 60-second countdown and failure fills the
 * error message.
 */
package app.login

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import app.plugin.PluginManager

internal suspend fun SmsCodeSender(
    repository: PluginManager,
    phone: String,
    loadingState: MutableState<Boolean>,
    countdownState: MutableState<Int>,
    errorState: MutableState<String?>,
) {
    // A thrown call and a failed Result both count as a failure.
    val r = runCatching { repository.memoryEngine.sendSmsCode(phone, "register").getOrThrow() }
    // Cancellation is rethrown before any state is touched, so a cancelled coroutine leaves
    // loading set and shows no error.
    r.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    loadingState.value = false
    val e = r.exceptionOrNull()
    Log.d("TorlaNo", "SMS-SEND done ok=" + (e == null) + " err=" + (e?.message ?: "-"))
    if (e == null) { countdownState.value = 60 } else {
        val m = e.message ?: "验证码发送失败，请稍后再试"
        // A message containing the already-registered marker gets a hint appended that points to
        // the direct-login link.
        errorState.value = if (m.contains("已注册")) m + "（点下方「已有账号？直接登录」）" else m
    }
}
