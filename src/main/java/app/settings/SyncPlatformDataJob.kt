/*
 * Fetches the profile and then the dashboard, stores each result that succeeds, and reports one
 * message through onDone.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.api.ApiClient

internal suspend fun SyncPlatformDataJob(
    repository: ApiClient,
    onDone: (String) -> Unit,
    profileState: MutableState<Any?>,
    platformState: MutableState<Any?>,
) {
    var failure: Throwable? = null
    repository.getProfile().onSuccess {
        profileState.value = it
    }.onFailure { failure = it }
    repository.getDashboard().onSuccess {
        // The elvis keeps the profile error when both calls fail, so the dashboard error is
        // reported only when the profile call succeeded.
        platformState.value = it
    }.onFailure { failure = failure ?: it }
    // Reports the first failure, if any; otherwise confirms the sync.
    onDone(
        failure?.let { it.message ?: it.toString() } ?: "已同步平台数据"
    )
}
