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
import androidx.compose.material.icons.filled.RecordVoiceOver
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import cards.InfoCard
import com.torlano.app.WaspApplication
import components.SectionHeader
import membership.MembershipRepository
import membership.MembershipState
import membership.MembershipTier
import theme.ColorValues

/**
 * One shared shape instance is used for the icon clip and border in every tier row.
 */
val cardShape = HexagonShape()

/**
 * 会员权益内容区
 */
@Composable
fun Content(
    member: MembershipState?,
    repository: MembershipRepository,
    onRestore: () -> Unit,
    onDeactivate: () -> Unit,
    onUpgrade: (String) -> Unit,
) {
    // Returning here, before any remember call, leaves the screen empty while the membership state
    // is null. It also keeps the state below from being created until a member exists.
    if (member == null) return

    // This is remembered without a key, so it starts at the member's current tier and keeps the
    // user's choice if member.tier later changes.
    val selectedTier = remember { mutableStateOf(member.tier) }
    val showPayment = remember { mutableStateOf(false) }
    // The payment dialog starts with "wechat" as the chosen method.
    val paymentMethod = remember { mutableStateOf("wechat") }
    val isActivating = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // If the application object is not WaspApplication, cloudVM stays null and the payment dialog
    // receives null.
    val activity = context.applicationContext as? WaspApplication
    val cloudVM = activity?.cloudViewModel?.value

    // Padding comes after verticalScroll, so the 16.dp inset scrolls with the content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        InfoCard(Modifier.fillMaxWidth(), null) {
            MemberStatus(member)
        }

        // === 权益卡片 ===
        SectionHeader("BENEFITS", "会员权益", null)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FeatureRow(Icons.Filled.Bolt, "自主聊天", Modifier.weight(1f))
            FeatureRow(T2.C_2.F(), "联网搜索", Modifier.weight(1f))
            FeatureRow(h3.a_2.q(), "手机操控", Modifier.weight(1f))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FeatureRow(m0.c_2.B(), "PC 远程", Modifier.weight(1f))
            FeatureRow(h3.a_2.p(), "永久记忆", Modifier.weight(1f))
            FeatureRow(Icons.Filled.RecordVoiceOver, "语音克隆", Modifier.weight(1f))
        }

        // === 会员等级卡片 ===
        for (tier in MembershipTier.entries) {
            // Tapping a row only changes the local selection. Nothing is purchased until the
            // button below opens the payment dialog.
            val isSelected = tier == selectedTier.value
            val color = tierColor(tier)
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isSelected) ColorValues.Accent.copy(alpha = 0.1f) else ColorValues.Surface)
                    .border(2.dp, if (isSelected) color else ColorValues.Border, RoundedCornerShape(12.dp))
                    .clickable { selectedTier.value = tier }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(40.dp)
                        .clip(cardShape)
                        .background(color.copy(alpha = 0.18f))
                        .border(1.dp, color.copy(alpha = 0.6f), cardShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(a.a_2.V(), null, Modifier.size(20.dp), tint = color)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(tier.label, color = ColorValues.TextPrimary, style = MaterialTheme.typography.bodyMedium)
                        // The badge chip and its spacer are drawn only for tiers that have a
                        // badge.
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
                    Text(
                        "有效期 ${tier.period}",
                        color = ColorValues.TextSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    // Only a strictly positive price is formatted. Zero or negative prices show a
                    // fixed "¥0" with the free-trial label.
                    if (tier.price > 0.0) {
                        Text(
                            "¥" + formatPrice(tier.price),
                            style = MaterialTheme.typography.titleMedium.copy(color = color, fontSize = 18.sp),
                        )
                        Text("/${tier.period}", color = ColorValues.TextSecondary, style = MaterialTheme.typography.labelSmall)
                    } else {
                        Text(
                            "¥0",
                            style = MaterialTheme.typography.titleMedium.copy(color = color, fontSize = 18.sp),
                        )
                        Text("免费体验", color = ColorValues.TextSecondary, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        Spacer(Modifier.height(4.dp))

        // === 开通按钮 ===
        Box(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(ColorValues.Accent)
                .clickable { showPayment.value = true }
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Any tier priced at zero or less shows the day count of MembershipTier.Free, not the
            // selected tier's own period.
            Text(
                "开通" + selectedTier.value.label + if (selectedTier.value.price > 0.0) {
                    " · ¥" + formatPrice(selectedTier.value.price)
                } else {
                    " · ${MembershipTier.Free.days} 天试用"
                },
                style = MaterialTheme.typography.labelLarge.copy(color = Color(0xFF1B1F27), fontWeight = I0.l_2.m),
            )
        }
    }

    // === 支付弹窗 ===
    if (showPayment.value) {
        // Dismissing only hides the dialog. The selected tier and payment method are kept, so
        // reopening it shows the same choices.
        Dialog(onDismissRequest = { showPayment.value = false }) {
            // The dialog gets the mutable state holders themselves, so it can change the tier, the
            // payment method, the visibility and the activating flag of this screen.
            PaymentDialogContent(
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
            )
        }
    }
}
