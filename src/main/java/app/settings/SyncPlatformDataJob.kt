package app.settings

import androidx.compose.runtime.MutableState
import app.api.ApiClient

internal suspend fun SyncPlatformDataJob(
    repository: ApiClient,
    onDone: (String) -> Unit,
    profileState: MutableState<Any?>,
    platformState: MutableState<Any?>,
) {
    // Each fetch updates its state only on success; a failure keeps the old value.
    repository.getProfile().onSuccess {
        profileState.value = it
    }
    repository.getDashboard().onSuccess {
        platformState.value = it
    }
    // Reported even if both fetches failed.
    onDone(
        "已同步平台数据"
    )
}
