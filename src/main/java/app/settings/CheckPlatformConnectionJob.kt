/*
 * Probes the platform by sending a chat with an empty message list to baseUrl; statusState gets
 * the reply on success, or a fixed message on failure.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.api.ApiClient

internal suspend fun CheckPlatformConnectionJob(
    repository: ApiClient,
    baseUrl: String,
    statusState: MutableState<Any?>,
) {
    repository.chat(baseUrl, emptyList())
        .onSuccess { statusState.value = it }
        .onFailure { statusState.value = "客服暂时无法连接平台" }
}
