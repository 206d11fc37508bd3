/*
 * Once the entry state is available, navigates to the main route a single time if the current
 * destination is anywhere else.
 */
package app.startup

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import app.navigation.NavOptionsLambda
import kotlinx.coroutines.CoroutineScope

/** 启动后检测当前路由，不在主面板时跳转一次 */
class RouteCheckCoroutine(
    val navController: NavHostController,
    val loadingInstallInfo: MutableState<Any?>,
    val currentEntry: MutableState<*>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        if (!(loadingInstallInfo.value as Boolean) && currentEntry.value != null) {
            // Setting the flag first keeps later runs from navigating again.
            loadingInstallInfo.value = true
            val currentRoute = navController.currentDestination?.route

            if (currentRoute != ScreenRoute.Main.route) {
                navController.navigate(ScreenRoute.Main.route, NavOptionsLambda(21))
            }
        }
    }
}
