package app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.ThemeColors

/**
 * The one card container of the settings pages (the code also calls it MyCard, WaspCard, PanelCard,
 * InfoCard, CardContainer, SectionCard): a rounded surface with a border, [border] overriding its
 * colour.
 */
@Composable
fun SettingsCard(modifier: Modifier = Modifier, border: Color? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(ThemeColors.cardBackground)
            .border(1.dp, border ?: ThemeColors.cardBorder, RoundedCornerShape(14.dp)),
        content = content,
    )
}

/** A section title: a small accent tag (e.g. "TRIAL") beside the title, with an optional trailing note. */
@Composable
fun SectionTitle(tag: String, title: String, trailing: String?) {
    Row(Modifier.padding(horizontal = 4.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(tag, color = ThemeColors.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.width(8.dp))
        Text(title, color = ThemeColors.textPrimary, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
        if (trailing != null) Text(trailing, color = ThemeColors.textSecondary, style = MaterialTheme.typography.labelSmall)
    }
}

/** The companion page's card body while the 「AI 伴侣皮肤」 plugin is not connected. */
@Composable
fun ColumnScope.AppMemberEmptyHint() {
    SkinSettingsButtonContent.skinPluginInstallHint(this)
}

/** What the settings screen reports to its host. */
sealed class ConfigEvent {
    /** The wake name was changed to [name]. */
    data class WakeNameChanged(val name: String) : ConfigEvent()
    /** A message for the host to show. */
    data class Message(val text: String) : ConfigEvent()
}
