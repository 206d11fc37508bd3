package app.startup

import K.d0_2
import app.navigation.NavOptionsLambda
import kotlinx.coroutines.CoroutineScope

/** 启动后检测当前路由，不在主面板时跳转一次 */
class RouteCheckCoroutine(
    val navController: v1.A_2,
    val loadingInstallInfo: d0_2<Any?>,
    val currentEntry: d0_2<*>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // loadingInstallInfo works as a run-once flag, and it is set before navigating so later
        // runs skip.
        if (!(loadingInstallInfo.value as Boolean) && currentEntry.value != null) {
            loadingInstallInfo.value = true
            val currentRoute = navController.g()?.o

            // Navigation happens only when the current destination is not already Main.
            if (currentRoute != ScreenRoute.Main.route) {
                navController.l(ScreenRoute.Main.route, NavOptionsLambda(21))
            }
        }
    }
}
