package app.startup

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

/** The shell's routes; the bottom bar shows [tabs] in this order. */
enum class ScreenRoute(val route: String, val label: String, val icon: ImageVector) {
    Main("main", "对话", Icons.Filled.GraphicEq),
    BigScreen("big_screen", "大屏", Icons.Filled.Dashboard),
    Panel("panel", "插件", Icons.Filled.Extension),
    Detail("detail", "我的", Icons.Filled.Person);

    companion object {
        /** The start destination of the graph. */
        val Home = Main
        val start = Main
        /** Tapping this tab again counts the taps, so its screen returns to its first page. */
        val TapCounted = Detail
        /** Reopened fresh rather than restored: the start tab's stack is just itself. */
        val noRestore = Main
        val tabs: List<ScreenRoute> = entries
    }
}
