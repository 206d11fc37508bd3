package app.settings

import androidx.compose.runtime.MutableState
import app.member.MemberRepository
import app.services.ServiceEntry

suspend fun LoadAccountListJob(
    accountSource: ServiceEntry,
    listSource: MemberRepository,
    listState: MutableState<Any?>,
    countState: MutableState<Any?>,
) {
    // Syncs services first, then reads friends and the cached account.
    accountSource.syncServices()
    listState.value = listSource.getFriends()
    countState.value = listSource.cachedAccount
}
