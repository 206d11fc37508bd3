package app.settings

import androidx.compose.runtime.MutableState
import app.member.MemberRepository
import app.api.ApiClient

suspend fun LoadAccountListJob(
    accountSource: ApiClient,
    listSource: MemberRepository,
    listState: MutableState<Any?>,
    countState: MutableState<Any?>,
) {
    // Syncs the rebate account (/api/member/rebates) first, then reads friends and the cached account.
    accountSource.getAccountData().onSuccess { listSource.syncAccount(it) }
    listState.value = listSource.getFriends()
    countState.value = listSource.cachedAccount
}
