/*
 * Renders a scrollable membership screen with a status card for the current member, two rows of
 * benefit headers, one selectable row per KeyInfo entry with its price and period, and a button
 * that opens a payment dialog. The selected tier, dialog visibility, payment method and an
 * activating flag are remembered state inside MembershipContent. The tier rows write the
 * selection, and the button sets the dialog flag. All four state holders are handed to
 * AuthFormContent, so the dialog reads and writes the same objects. The JvmName and
 * JvmMultifileClass annotations compile this file's top-level declarations into the
 * CompanionComposablesKt facade class, which other files using the same JvmName can also
 * contribute to.
 */
@file:JvmName("CompanionComposablesKt")
@file:JvmMultifileClass

package app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.member.KeyInfo
import app.member.MemberRepository
import app.member.MemberState
import app.theme.ThemeColors
import app.ui.card.PanelCard
import app.ui.components.SectionHeader
import com.torlano.app.WaspApplication

/**
 * A single shape instance is used for both the clip and the border of every tier icon box, so the
 * outline follows exactly the clipped area.
 */
val cardShape = HexagonShape()

/**
 * 会员权益内容区
 */
@Composable
fun MembershipContent(
    member: MemberState?,
    repository: MemberRepository,
    onRestore: () -> Unit,
    onDeactivate: () -> Unit,
    onUpgrade: (String) -> Unit,
) {
    // Nothing is drawn while the member is null, and because this return comes before the remember
    // calls, none of the state below exists until a member is present.
    if (member == null) return

    // The selection is seeded from member.tier only on first composition; remember has no key, so
    // a later change to member.tier does not reset the selection.
    val selectedTier = remember { mutableStateOf(member.tier) }
    val showPayment = remember { mutableStateOf(false) }
    // Holds a plain string defaulting to "wechat"; the dialog receives this state object itself,
    // so a value set there survives closing and reopening while this composable stays in
    // composition.
    val paymentMethod = remember { mutableStateOf("wechat") }
    val isActivating = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The safe cast yields null when the application context is not a WaspApplication, which makes
    // cloudVM null as well; that null is passed to the dialog unchanged.
    val activity = context.applicationContext as? WaspApplication
    val cloudVM = activity?.cloudViewModel?.value

    // The scroll modifier comes before padding, so the 16dp padding scrolls with the content
    // rather than staying fixed at the edges, and spacedBy puts 10dp between every direct child.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PanelCard(Modifier.fillMaxWidth(), null) {
            MemberStatus(member)
        }

        // === 权益卡片 ===
        SectionHeader("BENEFITS", "会员权益")
        // Each header has weight(1f), so the three share the row equally, each getting a third of
        // the width left after the two 8dp gaps.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionHeader(Icons.Filled.Bolt, "自主聊天", Modifier.weight(1f))
            SectionHeader(Icons.Filled.TravelExplore, "联网搜索", Modifier.weight(1f))
            SectionHeader(Icons.Filled.PhoneAndroid, "手机操控", Modifier.weight(1f))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionHeader(Icons.Filled.Computer, "PC 远程", Modifier.weight(1f))
            SectionHeader(Icons.Filled.Memory, "永久记忆", Modifier.weight(1f))
            SectionHeader(Icons.Filled.RecordVoiceOver, "语音克隆", Modifier.weight(1f))
        }

        // === 会员等级卡片 ===
        for (tier in KeyInfo.entries) {
            // Equality with the current selection decides both the tint and the border colour, so
            // the highlight moves whenever selectedTier changes.
            val isSelected = tier == selectedTier.value
            val color = tier.toLevelColor()
            // Clip comes before background and border so both follow the 12dp corners; clickable
            // comes before padding so the whole padded row takes taps, and a tap only changes the
            // selection without opening payment.
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isSelected) ThemeColors.Accent.copy(alpha = 0.1f) else ThemeColors.Surface)
                    .border(2.dp, if (isSelected) color else ThemeColors.Border, RoundedCornerShape(12.dp))
                    .clickable { selectedTier.value = tier }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Fill and outline use the same tier colour at 0.18 and 0.6 alpha, so the outline
                // shows stronger than the fill.
                Box(
                    Modifier.size(40.dp)
                        .clip(cardShape)
                        .background(color.copy(alpha = 0.18f))
                        .border(1.dp, color.copy(alpha = 0.6f), cardShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.WorkspacePremium, null, Modifier.size(20.dp), tint = color)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(tier.label, color = ThemeColors.TextPrimary, style = MaterialTheme.typography.bodyMedium)
                        // The badge pill appears only for tiers whose badge is non-null; its text
                        // uses a fixed dark colour rather than a theme colour, over the tier
                        // colour fill.
                        if (tier.badge != null) {
                            Spacer(Modifier.width(6.dp))
                            Box(
                                Modifier.clip(RoundedCornerShape(5.dp))
                                    .background(color)
                                    .padding(horizontal = 5.dp, vertical = 1.dp),
                            ) {
                                Text(
                                    tier.badge,
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        color = Color(0xFF1B1F27),
                                        fontSize = 10.sp,
                                    ),
                                )
                            }
                        }
                    }
                    // The period string is shown as given after the fixed prefix, whereas the
                    // button text below may use KeyInfo.Free.days instead.
                    Text(
                        "有效期 ${tier.period}",
                        color = ThemeColors.TextSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    // A positive price shows the formatted amount over "/period"; a price of 0.0
                    // or below falls to the else branch, which shows ¥0 and the free-trial label
                    // in place of the period.
                    if (tier.price > 0.0) {
                        Text(
                            "¥" + formatPrice(tier.price),
                            style = MaterialTheme.typography.titleMedium.copy(color = color, fontSize = 18.sp),
                        )
                        Text("/${tier.period}", color = ThemeColors.TextSecondary, style = MaterialTheme.typography.labelSmall)
                    } else {
                        Text(
                            "¥0",
                            style = MaterialTheme.typography.titleMedium.copy(color = color, fontSize = 18.sp),
                        )
                        Text("免费体验", color = ThemeColors.TextSecondary, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        // As a Column child this spacer also gets the 10dp spacing on each side, so the gap
        // between the last tier row and the button is 10 + 4 + 10 = 24dp.
        Spacer(Modifier.height(4.dp))

        // === 开通按钮 ===
        Box(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(ThemeColors.Accent)
                .clickable { showPayment.value = true }
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Any tier priced at zero or less shows the day count of KeyInfo.Free, not the
            // selected tier's own period.
            Text(
                "开通" + selectedTier.value.label + if (selectedTier.value.price > 0.0) {
                    " · ¥" + formatPrice(selectedTier.value.price)
                } else {
                    " · ${KeyInfo.Free.days} 天试用"
                },
                style = MaterialTheme.typography.labelLarge.copy(color = Color(0xFF1B1F27), fontWeight = FontWeight.SemiBold),
            )
        }
    }

    // === 支付弹窗 ===
    if (showPayment.value) {
        // Dismissing only clears showPayment; the selection, payment method and activating flag
        // keep their values for the next time the dialog opens.
        Dialog(onDismissRequest = { showPayment.value = false }) {
            // AuthFormContent returns a function that is invoked at once inside the dialog
            // content; it gets the state holders rather than their current values, so its writes
            // recompose this screen.
            AuthFormContent(
                selectedTier,
                paymentMethod,
                showPayment,
                isActivating,
                context,
                onRestore,
                cloudVM,
                onUpgrade,
                scope,
                member,
                repository,
            )()
        }
    }
}
