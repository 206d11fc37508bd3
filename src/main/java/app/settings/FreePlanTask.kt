package app.settings

import androidx.compose.runtime.MutableState
import app.member.KeyInfo
import app.member.MemberRepository
import app.plugin.PluginManager

/**
 * Opens the free plan (MembershipGateAction's Free branch). MemberRepository.upgradeTier grants
 * only the free trial and refuses it while a paid tier is unexpired; paid tiers go through
 * PaymentLaunchCoroutine instead.
 */
suspend fun FreePlanTask(
    repository: PluginManager?,
    onError: (String) -> Unit,
    settings: MemberRepository,
    membershipState: MutableState<*>,
    onDone: () -> Unit,
    loadingState: MutableState<Boolean>,
) {
    settings.upgradeTier(membershipState.value as KeyInfo)
        .onSuccess {
            // The sheet closes and the caller reloads the member only after the grant is stored.
            loadingState.value = false
            onError("已开通${it.tier.label}，有效期 ${it.daysLeft()} 天")
            onDone()
        }
        .onFailure {
            loadingState.value = false
            onError(it.message ?: "开通失败")
        }
}
