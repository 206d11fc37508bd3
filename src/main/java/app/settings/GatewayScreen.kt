/*
 * Builds the account-area screen and its header from Compose pieces. GatewayScreen stacks the
 * member summary card, a section header and a panel of gateway entries in one scrolling column.
 * ProfileTopBar picks its title and subtitle from the selected ProfileTab. No navigation happens
 * here: each button or entry only calls a lambda the caller passes in. The summary card's accent
 * colour comes from the member's tier.
 */
@file:JvmName("CompanionComposablesKt")
@file:JvmMultifileClass

package app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.member.MemberState
import app.theme.ThemeColors
import app.ui.card.PanelCard
import app.ui.components.SectionHeader

@Composable
fun GatewayScreen(
    member: MemberState?,
    onVerify: () -> Unit,
    onDetails: () -> Unit,
    onRecharge: () -> Unit,
    onPlans: () -> Unit,
    onRebate: () -> Unit,
    onSetup: () -> Unit,
    onPlatform: () -> Unit,
    onAction: Function1<*, *>
) {
    // With no member, composition returns before emitting anything, so the screen stays blank
    // until member state arrives.
    if (member == null) return
    // Scroll is applied before padding, so the 16dp/4dp padding scrolls with the content instead
    // of staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The card receives only the details and recharge callbacks. The same onRecharge also goes
        // to the entries below, so both places reach one handler.
        UserInfoCard(member, onDetails, onRecharge)
        SectionHeader("GATEWAY", "账户入口")
        PanelCard(Modifier.fillMaxWidth(), null) {
            // The lambdas are passed by position. Swapping two of the same type still compiles but
            // wires an entry to the wrong action.
            GatewayEntries(member, onVerify, onRecharge, onPlans, onRebate, onSetup, onPlatform)
        }
        // The 8dp spacer, added to the 12dp arrangement gap, leaves room under the last card at
        // the bottom of the scroll.
        Spacer(Modifier.height(8.dp))
    }
}

@Composable
fun LabelRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        // The weighted label is measured after the value, so the value keeps its full width and a
        // long label is squeezed into whatever width is left.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = ThemeColors.textSecondary,
            style = MaterialTheme.typography.labelSmall
        )
        Text(value, style = ThemeColors.captionStyle().copy(fontSize = 12.sp))
    }
}

@Composable
fun UserInfoCard(member: MemberState, onDetails: () -> Unit, onRecharge: () -> Unit) {
    // The tier is mapped through toLevelColor, so members of different tiers get differently
    // coloured cards.
    val accent = member.tier.toLevelColor()
    // The result of WaspCardContent2 is invoked with this, the PanelCard content scope, so its
    // content lays out inside the card.
    PanelCard(Modifier.fillMaxWidth(), null) { WaspCardContent2(accent, member, onDetails, onRecharge)(this) }
}

@Composable
fun ProfileTopBar(tab: ProfileTab, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The home tab has no back button
        if (tab != ProfileTab.Home) {
            // clip comes before background and clickable, so both the fill and the touch ripple
            // stay inside the 36dp circle.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(ThemeColors.surfaceRaised)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    modifier = Modifier.size(20.dp),
                    tint = ThemeColors.textPrimary
                )
            }
            // This spacer exists only in the non-Home branch, so on Home the title starts flush at
            // the left padding.
            Spacer(Modifier.width(12.dp))
        }
        // The weight lets the title column take the spare width, which pushes the UID text to the
        // right edge.
        Column(Modifier.weight(1f)) {
            // Both when expressions have no else branch, so a new ProfileTab value fails to
            // compile here until each gets a case.
            val title = when (tab) {
                ProfileTab.Home -> "我的"
                ProfileTab.Verify -> "实名认证"
                ProfileTab.Membership -> "会员订阅"
                ProfileTab.Recharge -> "充值"
                ProfileTab.Extend -> "延长订阅"
                ProfileTab.Settings -> "设置"
                ProfileTab.Platform -> "平台互通"
            }
            Text(
                title,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 18.sp,
                    fontFamily = FontFamily(condensedTypeface)
                )
            )
            val subtitle = when (tab) {
                ProfileTab.Home -> "PROFILE · 账户舱"
                ProfileTab.Verify -> "VERIFY · 实名认证"
                ProfileTab.Membership -> "PLANS · 会员档位"
                ProfileTab.Recharge -> "RECHARGE · 蜂能余额"
                ProfileTab.Extend -> "REBATE · 延长订阅"
                ProfileTab.Settings -> "SETUP · 配置舱"
                ProfileTab.Platform -> "PLATFORM · 官网/平台"
            }
            Text(subtitle, style = ThemeColors.captionStyle().copy(fontSize = 11.sp))
        }
        // This literal UID appears on every tab, including Home.
        Text("UID 88F2-A1B9", style = ThemeColors.captionStyle().copy(fontSize = 11.sp))
    }
}
