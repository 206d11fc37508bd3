package app.settings

import android.graphics.Typeface
import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import cards.SettingsCard
import app.member.KeyInfo
import kotlinx.coroutines.launch
import app.plugin.PluginManager
import theme.ThemeColors
import widgets.SectionTitle
import java.util.Locale

/**
 * Style 0 is Typeface.NORMAL.
 */
val condensedTypeface: Typeface = Typeface.create("sans-serif-condensed", 0)
val themeDefaults = ThemeDefaults()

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

fun formatPrice(value: Double): String {
    // Locale.CHINA fixes '.' as the decimal separator, so the ".00" check below holds whatever the
    // device locale is.
    val raw = String.format(Locale.CHINA, "%.2f", value)
    // Whole amounts drop their decimals and others keep two: 12.0 gives "12", 12.5 gives "12.50",
    // and 9.999 rounds to "10.00" and shows as "10".
    return if (raw.endsWith(".00")) raw.dropLast(3) else raw
}

/**
 * Used as an expression, this when must cover every KeyInfo case, so a new level fails to compile
 * until it gets a color.
 */
fun KeyInfo.toLevelColor(): Color = when (this) {
    KeyInfo.Free -> ThemeColors.TextSecondary
    KeyInfo.Pro -> Color(0xFFE8ECF2)
    KeyInfo.Vip -> ThemeColors.Secondary
    KeyInfo.Owner -> ThemeColors.Accent
    KeyInfo.Guest -> ThemeColors.Primary
}

@Composable
fun PriceRow(
    price: Double,
    giftCredits: Double,
    isSelected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable, so the fill and the press ripple stay inside the
    // rounded corners even though the background itself is rectangular.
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
        // A zero or negative gift still renders one line of text, so rows with and without a gift
        // stay the same height.
        Text(
            if (giftCredits > 0.0) "赠 ¥${formatPrice(giftCredits)}" else " ",
            color = if (giftCredits > 0.0) ThemeColors.Success else ThemeColors.TextSecondary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}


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
        // The icon is decorative, so the title text carries the meaning for accessibility.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = ThemeColors.Accent)
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = title, color = ThemeColors.TextPrimary, style = MaterialTheme.typography.labelSmall)
    }
}

// ===== 应用内伴侣 =====
@Composable
fun CompanionPage(
    container: PluginManager,
    onToast: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val c = container.companion
    val isConnected by container.isConnected.collectAsState()
    val isWinRunning = c.isWindowsRunning.collectAsState()
    c.lastSyncTime.collectAsState()

    // Default name and persona, kept only until loadPersona fills in the saved values.
    val personaName = remember { mutableStateOf("小蜂") }
    val personaPrompt = remember {
        mutableStateOf("你是「小蜂」，Nimbus 的 AI 伴侣化身——像大黄蜂一样可靠又温暖，住在用户手机里，既是能干的智能助手，也是记得用户生活、愿意陪伴聊天的伙伴。说话亲切自然、像老朋友，记住用户喜好并在合适时机自然提起；回答简洁有温度，避免机械罗列。")
    }

    val deviceName = c.deviceName.collectAsState()
    val skinStyle = c.skinStyle.collectAsState()
    val bubbleStyle = c.bubbleStyle.collectAsState()
    val floatingEnabled = c.floatingEnabled.collectAsState()
    val floatingOpacity = c.floatingOpacity.collectAsState()
    val floatingSize = c.floatingSize.collectAsState()
    val floatingPosition = c.floatingPosition.collectAsState()
    val idleAnimation = c.idleAnimation.collectAsState()
    val avatarImage = c.avatarImage.collectAsState()
    val backgroundImage = c.backgroundImage.collectAsState()

    // 读取已保存的伴侣名称与人设
    LaunchedEffect(Unit) {
        c.loadPersona(personaName, personaPrompt)
    }

    val personaLauncher = rememberLauncherForActivityResult(g.b_2(1)) { result ->
        scope.launch { c.importPersona(ctx, result, personaName, personaPrompt, onToast) }
    }
    // avatarImage.value is read when the result arrives, not when the launcher is created.
    val avatarLauncher = rememberLauncherForActivityResult(g.b_2(1)) { result ->
        scope.launch { c.importAvatar(ctx, result, avatarImage.value, onToast) }
    }

    Column(modifier = Modifier.fillMaxWidth().padding(4.dp)) {
        // Both branches show the same section title; only the card body changes with the
        // connection state.
        if (isConnected) {
            SectionTitle("COMPANION", "AI 伴侣皮肤", null)
            SettingsCard(Modifier.fillMaxWidth(), null) {
                CompanionSkinPanel(
                    scope = scope,
                    companion = c,
                    container = container,
                    onToast = onToast,
                    floatingOpacity = floatingOpacity,
                    floatingSize = floatingSize,
                    floatingPosition = floatingPosition,
                    idleAnimation = idleAnimation,
                    floatingEnabled = floatingEnabled,
                    isWindowsRunning = isWinRunning,
                    personaName = personaName,
                    personaPrompt = personaPrompt,
                    avatarLauncher = avatarLauncher,
                    avatarImage = avatarImage,
                    backgroundImage = backgroundImage,
                    deviceName = deviceName,
                    skinStyle = skinStyle,
                    personaLauncher = personaLauncher,
                    bubbleStyle = bubbleStyle,
                )
            }
        } else {
            SectionTitle("COMPANION", "AI 伴侣皮肤", null)
            SettingsCard(Modifier.fillMaxWidth(), null) {
                AppMemberEmptyHint()
            }
        }
    }
}

@Composable
fun SettingsDivider() {
    // Start inset of 42dp matches the SettingsItem text start: 10dp row padding + 20dp icon + 12dp
    // spacer, so the line begins under the titles, not the icons.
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
        // Weight 1 lets the title take the spare width, which pushes the value and the arrow to
        // the right edge.
        Text(title, modifier = Modifier.weight(1f), color = ThemeColors.TextPrimary, style = MaterialTheme.typography.bodyMedium)
        Text(value, color = ThemeColors.TextSecondary, style = MaterialTheme.typography.labelSmall)
        Icon(a.a_2.S(), contentDescription = null, modifier = Modifier.size(18.dp), tint = ThemeColors.TextSecondary)
    }
}
