package app.ui.card

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import app.theme.ThemeColors

/** The panels' card: a bordered, rounded surface holding a column; [shape] null means the default corners. */
@Composable
fun PanelCard(modifier: Modifier, shape: Shape? = null, content: @Composable ColumnScope.() -> Unit) {
    val s = shape ?: RoundedCornerShape(14.dp)
    Column(
        modifier.clip(s).background(ThemeColors.surface).border(1.dp, ThemeColors.border, s).padding(12.dp),
        content = content
    )
}
