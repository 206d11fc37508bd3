package app.login

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.onboarding.AgeSection
import app.plugin.PluginManager
import app.config.PluginRepository

internal suspend fun LoginFlow(
    repository: PluginManager,
    onResult: (String, Boolean) -> Unit,
    phone: String,
    passwordState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    loginModeState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    codeSentState: MutableState<Boolean>,
    navigator: MutableIntState,
    authApi: PluginRepository,
    settingsState: MutableState<OnboardingSettings?>,
) {
    // A thrown call and a failed Result both count as a failure.
    val r = runCatching { repository.memoryEngine.loginWithPassword(phone, passwordState.value).getOrThrow() }
    // The loading flag is cleared before branching, so success and failure both end it.
    loadingState.value = false
    val e = r.exceptionOrNull()
    // On failure, leave login mode, clear the sent-code flag and return to page 0 so the user can
    // register again.
    if (e != null) {
        loginModeState.value = false
        val m = e.message ?: "登录失败"
        errorMessageState.value = "登录失败：" + m + "。已切回注册：填完信息重新注册；如果确认有账号，请检查密码后点「已有账号？直接登录」"
        codeSentState.value = false
        AgeSection.scrollToPage(navigator, 0)
        return
    }
    val u = r.getOrNull()
    // A null user or blank name falls back to "TorlaNo" as the display name.
    val dn = if (u != null && !u.name.isBlank()) u.name else "TorlaNo"
    repository.appName.value = dn
    // Each follow-up step is wrapped so one failure cannot block the rest or onResult.
    runCatching { authApi.saveUserName(dn) }
    runCatching { authApi.syncAccount() }
    runCatching { authApi.preferences.putBoolean("onboarding_done", true) }
    runCatching {
        repository.behaviorTracker.appendMemory("账号已登录（沿用平台已有账号，未重走引导）：" + phone.replaceRange(3, 7, "****"), "onboarding")
    }
    runCatching {
        repository.markItemsSeen(PluginManager.DEFAULT_FEATURES)
    }
    AgeSection.installSkin(authApi, settingsState, repository)
    runCatching { repository.syncTools() }
    runCatching { repository.refreshState() }
    onResult(dn, true)
}
