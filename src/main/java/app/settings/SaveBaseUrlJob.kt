/*
 * Saves the base URL after trimming whitespace and dropping at most one trailing slash, then
 * reports a fixed confirmation.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.api.ApiClient

internal suspend fun SaveBaseUrlJob(
    repository: ApiClient,
    label: (String) -> Unit,
    baseUrlState: MutableState<String>,
) {
    val normalized = baseUrlState.value.trim().removeSuffix("/")
    repository.store.putString("platform_base_url", normalized)
    label(
        "平台地址已保存"
    )
}
