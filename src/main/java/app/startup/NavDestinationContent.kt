/*
 * Supplies the composable body of a navigation destination. Kind 0 shows the voice screen and any
 * other kind shows the plugin market, both fed the same PluginManager.
 */
package app.startup

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import app.plugin.PluginManager
import app.ui.PluginMarket
import app.voice.VoiceScreen

class NavDestinationContent(private val kind: Int, private val screenState: PluginManager) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        if (kind == 0) VoiceScreen(screenState) else PluginMarket.pluginMarketScreen(screenState)
    }
}
