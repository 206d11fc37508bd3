package app.startup

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.hotspot.ui.MainContent
import app.plugin.PluginManager
import app.settings.TabContent

/**
 * Kind 0 is the BigScreen route: the big screen, whose ✕ goes back home (arg is the nav controller).
 * Kind 1 is the Detail route: the profile hub at the requested tab (arg is the state holding it).
 */
class RouteContentWithArg(private val svc: PluginManager, private val arg: Any?, private val kind: Int) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        if (kind == 0) {
            val nav = arg as NavHostController
            MainContent(svc) { nav.navigate(ScreenRoute.Home.route) { launchSingleTop = true } }
        } else {
            TabContent(svc, (arg as MutableState<*>).value as Int)
        }
    }
}
