/*
 * Defines default Material 3 typography and shape values and a composable row for choosing a
 * payment method. The row holds no state of its own: the caller owns the selected flag and changes
 * it in onClick. Every selection-dependent color in the row (background, border, icon tint,
 * indicator) switches on that one flag, so recomposing with a new value redraws the whole
 * selection look.
 */
package app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Icon
import app.theme.ThemeColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Material 3 typography scale built with all default values and no overrides.
 */
val Typography = androidx.compose.material3.Typography()

/**
 * Material 3 shape scale built with all default values and no overrides.
 */
val Shapes = androidx.compose.material3.Shapes()

// Selectable option row: icon, title and subtitle, and a radio-style indicator on the right.
@Composable
fun PaymentMethodRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Order matters here: clip comes before background so the tint stays inside the rounded
    // corners, and clickable follows clip so its ripple is clipped too. Padding comes last, so it
    // insets the content while the whole row, padding included, stays clickable.
    val modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(10.dp))
        .background(if (selected) ThemeColors.primary.copy(alpha = .10f) else ThemeColors.surface)
        .border(1.dp, if (selected) ThemeColors.primary else ThemeColors.outline, RoundedCornerShape(10.dp))
        .clickable { onClick() }
        .padding(horizontal = 12.dp, vertical = 10.dp)

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription makes screen readers skip the icon, leaving the title text to
        // carry the meaning.
        Icon(
            Icons.Filled.Payments,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (selected) ThemeColors.primary else ThemeColors.onSurfaceVariant
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column all width left after the icon, spacer and indicator,
        // which pushes the indicator to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                color = ThemeColors.onSurface
            )
            Text(
                subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = ThemeColors.onSurfaceVariant
            )
        }
        // When selected, the 18dp circle is filled and outlined in primary; otherwise it is
        // surface-filled with an outline border, matching the row border colors.
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(CircleShape)
                .background(if (selected) ThemeColors.primary else ThemeColors.surface)
                .border(1.dp, if (selected) ThemeColors.primary else ThemeColors.outline, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The 8dp inner dot appears only when selected and is centered by contentAlignment;
            // its color is hard-coded rather than taken from ThemeColors.
            if (selected) {
                Box(
                    Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF1B1F27))
                )
            }
        }
    }

}
