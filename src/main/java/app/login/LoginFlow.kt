package app.login

import K.Callback
import K.MutableState2
import app.http.ProtocolUtil
import app.onboarding.AgeSection
import app.plugin.PluginManager
import app.regex.StringHelpers
import x2.PluginRepository

private suspend fun LoginFlow(
    repository: PluginManager,
    onResult: (String, Boolean) -> Unit,
    phone: String,
    phoneState: MutableState2<String>,
    loadingState: MutableState2<Boolean>,
    successState: MutableState2<Boolean>,
    errorMessageState: MutableState2<String>,
    codeSentState: MutableState2<Boolean>,
    navigator: Callback,
    authApi: PluginRepository,
    skipState: MutableState2<Boolean>,
) {
    val r = runCatching { repository.getMemoryEngine().loginWithPassword(phone, phoneState.value as String) }
    // The loading flag is cleared before branching, so success and failure both end it.
    loadingState.value = false
    val e = r.exceptionOrNull()
    // On failure, clear the sent-code flag and return to page 0 so the user can register again.
    if (e != null) {
        successState.value = false
        val m = e.message ?: "登录失败"
        errorMessageState.value = ProtocolUtil.concatThreeStrings("登录失败：", m, "。已切回注册：填完信息重新注册；如果确认有账号，请检查密码后点「已有账号？直接登录」")
        codeSentState.value = false
        AgeSection.scrollToPage(navigator, 0)
        return
    }
    val u = r.getOrNull()
    // A null user or blank username falls back to "TorlaNo" as the display name.
    val dn = if (u != null && !StringHelpers.isBlankText(u.username)) u.username else "TorlaNo"
    repository.appName.setValue(null, dn)
    // Each follow-up step is wrapped so one failure cannot block the rest or onResult.
    runCatching { authApi.saveUserName(dn) }
    runCatching { authApi.syncAccount() }
    runCatching { authApi.prefs.putBoolean("onboarding_done", true) }
    runCatching {
        repository.getBehaviorTracker().appendMemory("账号已登录（沿用平台已有账号，未重走引导）：" + StringHelpers.maskMiddle(phone, 3, 7, "****"), "onboarding")
    }
    runCatching {
        repository.markItemsSeen(PluginManager.DEFAULT_FEATURES)
    }
    AgeSection.installSkin(authApi, skipState, repository)
    runCatching { repository.syncTools() }
    runCatching { repository.refreshState() }
    onResult(dn, true)
}
