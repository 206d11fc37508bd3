package app.ui

import androidx.compose.runtime.Composable
import app.plugin.PluginManager

/** The Panel tab. */
object PluginMarket {
    @Composable
    @JvmStatic
    fun pluginMarketScreen(container: PluginManager) {
        AppComposables.pluginTabScreen(container, "插件市场") {}
    }
}
