package app.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.ThemeColors
import app.theme.monoTextStyle

/** A section's heading: a short mono [tag] in the accent colour followed by its [subtitle]. */
@Composable
fun SectionHeader(tag: String, subtitle: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(tag, style = monoTextStyle().copy(color = ThemeColors.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold))
        Spacer(Modifier.width(8.dp))
        Text(subtitle, color = ThemeColors.textSecondary, style = MaterialTheme.typography.labelMedium)
    }
}
