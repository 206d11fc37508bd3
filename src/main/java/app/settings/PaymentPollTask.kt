/*
 * Refreshes settings state from the API client and keeps earlier values when a request fails.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.api.ApiClient
import app.api.DashboardStats
import app.api.LoginResult

/** 写入 baseUrl；已登录时再刷新账户信息与仪表盘 */
suspend fun PaymentPollTask(
    api: ApiClient,
    baseUrl: MutableState<String>,
    accountInfo: MutableState<LoginResult?>,
    dashboard: MutableState<DashboardStats?>,
) {
    baseUrl.value = api.getBaseUrl()
    if (!api.isLoggedIn()) return
    // A failed result becomes null through getOrNull, which skips the write.
    api.getProfile().getOrNull()?.let { accountInfo.value = it }
    api.getDashboard().getOrNull()?.let { dashboard.value = it }
}
