package app.backup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Button contents by use. Go by the wrapped content, not the field name: closeIcon wraps
 * ComposableSlot.defaultInstance, which draws nothing.
 */
object PanelIcons {
    val smallIcon: @Composable RowScope.() -> Unit = pluginButtons[0]
    val largeIcon: @Composable RowScope.() -> Unit = pluginButtons[4]
    /**
     * Only closeIcon and settingsIcon wrap ComposableSlot; the rest are pluginButtons entries.
     */
    val closeIcon: @Composable () -> Unit = { ComposableSlot.defaultInstance() }
    val menuIcon: @Composable RowScope.() -> Unit = pluginButtons[3]
    val settingsIcon: @Composable () -> Unit = { ComposableSlot.titledInstance() }
    val pluginIcon: @Composable RowScope.() -> Unit = pluginButtons[6]
    val addIcon: @Composable RowScope.() -> Unit = pluginButtons[7]
    val deleteIcon: @Composable RowScope.() -> Unit = pluginButtons[8]
    val refreshIcon: @Composable RowScope.() -> Unit = pluginButtons[9]
    val searchIcon: @Composable RowScope.() -> Unit = pluginButtons[1]
    val checkIcon: @Composable RowScope.() -> Unit = pluginButtons[2]
    val infoIcon: @Composable RowScope.() -> Unit = pluginButtons[5]
}
