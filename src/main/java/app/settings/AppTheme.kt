/*
 * Shared building blocks for the settings screens: a condensed typeface, outlined text-field
 * colors, price formatting, a color per KeyInfo level, and four composables (price option tile,
 * section header tile, inset divider, clickable settings row). Every color comes from ThemeColors,
 * so changing the theme object restyles all of them. PriceRow formats both of its amounts through
 * formatPrice. The tiles hold no state of their own: the caller passes the selection flag, the
 * layout modifier and the click handler, and redraws the tile when selection changes.
 */
package app.settings

import android.graphics.Typeface
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.member.KeyInfo
import kotlinx.coroutines.launch
import app.theme.ThemeColors
import java.util.Locale

/**
 * Style 0 is Typeface.NORMAL, so this is the regular weight of the condensed sans-serif family.
 */
val condensedTypeface: Typeface = Typeface.create("sans-serif-condensed", 0)

// 输入框配色：聚焦时边框为半透明强调色
@Composable
fun companionTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = ThemeColors.TextPrimary,
    unfocusedTextColor = ThemeColors.TextPrimary,
    focusedContainerColor = ThemeColors.Surface,
    unfocusedContainerColor = ThemeColors.Surface,
    cursorColor = ThemeColors.Primary,
    focusedBorderColor = ThemeColors.Accent.copy(alpha = 0.6f),
    unfocusedBorderColor = ThemeColors.Border,
)

/**
 * Drops the decimals only when they are exactly zero. For example, 30.0 gives "30.00" and then
 * "30", while 12.5 stays "12.50".
 */
fun formatPrice(value: Double): String {
    // The locale is fixed so the decimal separator is always a dot, whatever the device locale.
    // The ".00" check below depends on that.
    val raw = String.format(Locale.CHINA, "%.2f", value)
    return if (raw.endsWith(".00")) raw.dropLast(3) else raw
}

/** The login card's mode flag: true while it shows the "I have an account" (login) form. */
fun hasAccount(state: MutableState<*>): Boolean = state.value == true

/**
 * The when has no else branch. If KeyInfo gains a value, this mapping must be extended before the
 * code compiles.
 */
fun KeyInfo.toLevelColor(): Color = when (this) {
    KeyInfo.Free -> ThemeColors.TextSecondary
    KeyInfo.Pro -> Color(0xFFE8ECF2)
    KeyInfo.Vip -> ThemeColors.Secondary
    KeyInfo.Owner -> ThemeColors.Accent
    KeyInfo.Guest -> ThemeColors.Primary
}

/**
 * Selection shows as a 10% primary-tinted fill and a primary border. The clip comes before
 * background and clickable, so both the fill and the ripple follow the 10dp rounded corners. The
 * padding comes last, so it sits inside the clickable area.
 */
@Composable
fun PriceRow(
    price: Double,
    giftCredits: Double,
    isSelected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (isSelected) ThemeColors.Primary.copy(alpha = 0.10f) else ThemeColors.Surface, RectangleShape)
            .border(1.dp, if (isSelected) ThemeColors.Primary else ThemeColors.Border, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "¥${formatPrice(price)}",
            style = MaterialTheme.typography.bodyMedium.copy(color = if (isSelected) ThemeColors.Primary else ThemeColors.TextPrimary),
        )
        // When there is no gift, the second line still renders a single space. This keeps tiles
        // with and without a gift at the same height when they sit side by side. Zero and negative
        // gift amounts both take this blank path.
        Text(
            if (giftCredits > 0.0) "赠 ¥${formatPrice(giftCredits)}" else " ",
            color = if (giftCredits > 0.0) ThemeColors.Success else ThemeColors.TextSecondary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}


/**
 * Uses the same rounded bordered tile as PriceRow, but it has no click handler and its icon is
 * purely decorative.
 */
@Composable
fun SectionHeader(icon: ImageVector, title: String, modifier: Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(ThemeColors.CardBackground, RectangleShape)
            .border(1.dp, ThemeColors.Border, RoundedCornerShape(10.dp))
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = ThemeColors.Accent)
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = title, color = ThemeColors.TextPrimary, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
fun SettingsDivider() {
    // The 42dp start inset equals SettingsItem's 10dp padding plus its 20dp icon plus its 12dp
    // spacer. The line therefore starts under the item titles, not under the icons. The 10dp end
    // inset matches the item's right padding.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 42.dp, end = 10.dp)
            .height(1.dp)
            .background(ThemeColors.Border, RectangleShape)
    )
}

// 设置条目：图标 + 标题 + 当前值 + 右侧箭头
@Composable
fun SettingsItem(icon: ImageVector, title: String, value: String, onClick: () -> Unit) {
    // The title's weight of 1f lets the value and the arrow keep their natural width at the right
    // edge. A long title is squeezed first.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = ThemeColors.Primary)
        Spacer(Modifier.width(12.dp))
        Text(title, modifier = Modifier.weight(1f), color = ThemeColors.TextPrimary, style = MaterialTheme.typography.bodyMedium)
        Text(value, color = ThemeColors.TextSecondary, style = MaterialTheme.typography.labelSmall)
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = ThemeColors.TextSecondary)
    }
}
