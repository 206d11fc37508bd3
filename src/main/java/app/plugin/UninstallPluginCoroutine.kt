/*
 * Uninstalling runs in two phases that each catch their own errors. The first phase disables the
 * plugin and removes its assets. The second clears stored data and the enabled flag, drops the id
 * from the saved plugin list and resyncs tools. Because of this, cleanup still runs when asset
 * removal fails.
 */
package app.plugin

import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage

// 卸载插件：先停用并删除资源，再清理该插件的配置与启用状态。
class UninstallPluginCoroutine(
    private val host: PluginManager,
    private val pluginId: String,
) {
    suspend fun run() {
        runCatching {
            host.audioPlayer.setEnabled(pluginId, false)
            host.setFeatureEnabled(pluginId, false)
            host.audioPlayer.uninstall(pluginId)
            val removed = host.speechProcessor.uninstall(pluginId)
            // A false result triggers exactly one retry. Only a second failure is logged, and the
            // steps after it still run.
            if (!removed && !host.speechProcessor.uninstall(pluginId)) {
                Log.e("TorlaNo", "UNINSTALL-ASSET-FAIL $pluginId")
            }
            // Cookies and web storage are cleared for the whole app, not for this plugin alone,
            // and only when the id matches cacheStore4.
            if (pluginId == host.cacheStore4.value) {
                runCatching { CookieManager.getInstance().removeAllCookies(null) }
                runCatching { WebStorage.getInstance().deleteAllData() }
            }
            Log.d("TorlaNo", "UNINSTALL-STEP-DONE $pluginId")
        }.onFailure { e ->
            Log.e("TorlaNo", "UNINSTALL-STEP-FAIL $pluginId", e)
        }

        try {
            if (pluginId == "emotion-core") {
                host.brainEnabled.value = false
                host.serviceWrapper.resetAll()
            }
            host.aiService.clearPluginData(pluginId)
            host.aiService.clearPluginConfig(pluginId)
            host.aiService.clearPluginCache(pluginId)
            host.aiService.store.remove("plugin_enabled_$pluginId")
            val cfg = host.aiService.loadSettings()
            host.aiService.savePluginIds(cfg.pluginIds.filter { it != pluginId })
            host.syncTools()
            Log.d("TorlaNo", "UNINSTALL-DONE $pluginId -> 已彻底清除")
        } catch (e: Throwable) {
            Log.e("TorlaNo", "UNINSTALL-CLEANUP-FAIL $pluginId", e)
        }
    }
}
