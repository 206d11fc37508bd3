/*
 * Draws a fixed 80 dp panel aligned to the bottom, on the theme background with extra drawing from
 * LambdaAction behind it, showing a title above a status line.
 */
package app.startup

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import app.memory.LambdaAction
import app.theme.ThemeColors

@Composable
private fun PlaceholderComposable(title: String, navController: NavController, statusState: MutableState<String>) {
    Box(contentAlignment = Alignment.BottomCenter) {
        Surface(Modifier.height(80.dp).drawBehind(LambdaAction(27)), color = ThemeColors.background) {
            // Reading statusState.value here makes the panel recompose whenever the status text is
            // replaced.
            Column { Text(title); Text(statusState.value) }
        }
    }
}
