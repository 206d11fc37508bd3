package app.login

import K.MutableState2
import android.util.Log
import app.plugin.PluginManager
import app.regex.StringHelpers

private suspend fun SmsCodeSender(
    repository: PluginManager,
    phone: String,
    loadingState: MutableState2<Boolean>,
    countdownState: MutableState2<Int>,
    errorState: MutableState2<String>,
) {
    val r = runCatching { repository.getMemoryEngine().sendSmsCode(phone, "register") }
    loadingState.value = false
    val e = r.exceptionOrNull()
    Log.d("TorlaNo", "SMS-SEND done ok=" + (e == null) + " err=" + (e?.message ?: "-"))
    // A successful send starts a 60-second resend countdown. A failure leaves the countdown
    // untouched.
    if (e == null) { countdownState.value = 60 } else {
        val m = e.message ?: "验证码发送失败，请稍后再试"
        // An "already registered" error gets a hint pointing to the login link.
        errorState.value = if (StringHelpers.containsText(m, "已注册", false)) m + "（点下方「已有账号？直接登录」）" else m
    }
}
