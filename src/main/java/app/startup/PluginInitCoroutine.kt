/*
 * Installs the default plugins at most once, after onboarding, when the app reports itself
 * installed and this state has not yet handled the defaults.
 */
package app.startup

import androidx.compose.runtime.MutableState
import android.util.Log
import app.plugin.PluginManager
import kotlinx.coroutines.CoroutineScope

class PluginInitCoroutine(
    val mAppInstalled: MutableState<*>,
    val mDefaultsInstalled: MutableState<Any?>,
    val pluginManager: PluginManager,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        if (!(mAppInstalled.value as Boolean)) return
        if (mDefaultsInstalled.value as Boolean) return
        // The flag is set before any work, so a rerun returns early even if installation fails.
        mDefaultsInstalled.value = true

        runCatching {
            // 仅在引导完成后才安装默认插件
            if (!pluginManager.preferences().store.getBoolean("onboarding_done", false)) return
            if (pluginManager.preferences().store.getBoolean("default_plugins_done", false)) return
            val installed = pluginManager.installPlugins(PluginManager.DEFAULT_PLUGINS)
            // The persisted flag is written only after installPlugins returns, so an exception,
            // which runCatching swallows, leaves it unset for a later attempt.
            pluginManager.preferences().store.putBoolean("default_plugins_done", true)
            if (installed.isNotEmpty()) {
                Log.d("TorlaNo", "默认插件已安装: ${installed.joinToString(",")}")
            }
        }
    }
}
