/*
 * Draws a recharge screen and three reusable row layouts: a label row with a trailing note, a
 * label-value row, and a switch row. RechargePage keeps its own Compose state across
 * recompositions: balance, coins, the chosen or typed amount, the pay method and the order number.
 * On each recomposition it works out the amount and bonus to pay from the chosen tier or typed
 * amount. That mutable state goes into the amount picker, payment, order, coin-exchange and
 * pay-button pieces, so edits in one show up in the others on the next recomposition.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.member.MemberRepository
import app.member.MemberState
import app.startup.WaspScreenLambda
import app.theme.Accent
import app.theme.TextPrimary
import app.theme.TextSecondary
import app.theme.ThemeColors
import app.theme.monoTextStyle
import app.ui.card.PanelCard
import app.ui.components.SectionHeader
import java.time.LocalDate
import java.util.Locale

// This part builds the recharge page, the info and label rows, and the toggle row.

@Composable
fun RechargePage(
    profile: MemberState?,
    wallet: MemberRepository,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onMessage: (String) -> Unit
) {
    // With no profile, nothing is drawn. This return comes before every remember call, so a null
    // profile creates no state at all.
    if (profile == null) return
    // remember has no keys, so balance and coins take their values from the first profile seen; a
    // later profile with other values does not reset them.
    val balance = remember { mutableStateOf(profile.balance) }
    val coins = remember { mutableStateOf(profile.beeCoins) }
    val exchangeInput = remember { mutableStateOf("") }
    val exchanging = remember { mutableStateOf(false) }
    // Amount tiers paired with their bonus
    val tiers = listOf(10.0 to 0.0, 30.0 to 1.0, 68.0 to 3.0, 128.0 to 8.0, 328.0 to 28.0)
    // The default 68.0 matches a tier, so the page opens with a bonus of 3.0.
    val selectedAmount = remember { mutableStateOf(68.0) }
    val customAmount = remember { mutableStateOf("") }
    val payMethod = remember { mutableStateOf("wechat") }
    val paying = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Order number: today's date plus a random hex suffix
    val orderNo = remember {
        val date = LocalDate.now().toString().replace("-", "")
        // The suffix is the uppercase hex form of a random value in a fixed range; the next line
        // keeps at most its last four characters.
        val suffix = ((0..255).random() + 65280).toString(16).uppercase(Locale.ROOT)
        "ORD-" + date + "-" + suffix.takeLast(4).take(4)
    }
    // A typed amount wins only if it parses and is above zero. For example, "50" gives 50.0, while
    // "", "abc", "0" or "-5" fall back to the selected tier, such as 68.0.
    val amount = customAmount.value.toDoubleOrNull()?.takeIf { it > 0.0 } ?: selectedAmount.value
    var bonus = 0.0
    // A bonus applies only to a tier chosen with a blank input field. Typing "68" gives amount
    // 68.0 but bonus 0.0. A typed value that matches no tier also keeps 0.0.
    if (customAmount.value.isBlank()) {
        tiers.firstOrNull { it.first == amount }?.let { bonus = it.second }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        PanelCard(modifier = Modifier.fillMaxWidth()) {
            BalanceSummary(balance.value, coins.value)
        }
        SectionHeader("AMOUNT", "\u5145\u503c\u91d1\u989d")
        // The amount picker is the WaspCard amount content (WaspScreenLambda branch 5).
        PanelCard(modifier = Modifier.fillMaxWidth()) { WaspScreenLambda(5, customAmount, selectedAmount, tiers)(this) }
        SectionHeader("PAY", "\u652f\u4ed8\u65b9\u5f0f")
        PanelCard(modifier = Modifier.fillMaxWidth()) {
            PaymentPanelContent(profile, payMethod, 0)()
        }
        // The order card is rebuilt with the current amount, bonus, pay method and fixed order
        // number, so it follows every input change.
        PanelCard(modifier = Modifier.fillMaxWidth(), content = rechargeOrderCardContent(amount, bonus, payMethod, orderNo))
        SectionHeader("COINS", "\u8702\u5e01\u5151\u6362")
        // Balance and coins are passed as mutable state, so this card can change the numbers that
        // BalanceSummary shows above.
        CoinExchangeCard(coins, exchangeInput, exchanging, balance, onMessage, scope, wallet)
        // This box works as the pay button. While paying is true, its click is turned off and it
        // uses the muted background instead of Accent.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(if (paying.value) ThemeColors.SurfaceMuted else Accent)
                .clickable(enabled = !paying.value, onClick = AmountInputAction(onMessage, amount, customAmount))
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // The label shows the same derived amount through formatPrice, so it follows the
            // custom input as it is typed.
            Text(
                "\u786e\u8ba4\u652f\u4ed8 \u00a5" + formatPrice(amount),
                style = MaterialTheme.typography.labelLarge.copy(
                    color = Color(0xFF1B1F27),
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}

@Composable
fun InfoRow(label: String, value: String, trailing: String) {
    // The weighted label takes all spare width, which pushes the value and trailing note to the
    // right edge with an 8dp gap between them.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = TextPrimary, style = MaterialTheme.typography.bodySmall)
        Text(value, style = monoTextStyle().copy(color = ThemeColors.valueColor, fontSize = 12.sp))
        Spacer(modifier = Modifier.width(8.dp))
        Text(trailing, color = TextSecondary, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
fun LabelValueRow(label: String, value: String) {
    // The label takes the spare width, so the monospaced value sits at the right with at least 8dp
    // space before it.
    Row(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = TextSecondary, style = MaterialTheme.typography.bodySmall)
        Text(value, modifier = Modifier.padding(start = 8.dp), style = monoTextStyle().copy(fontSize = 11.sp))
    }
}

@Composable
fun ToggleRow(label: String, subtitle: String, on: Boolean, onToggle: (Boolean) -> Unit) {
    // The row holds no state of its own. A click on the row calls onToggle(!on), and the Switch
    // calls onToggle with its new value. The switch only moves when the caller changes on.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable { onToggle(!on) }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
            Text(subtitle, color = TextSecondary, style = MaterialTheme.typography.labelSmall)
        }
        Switch(
            checked = on,
            onCheckedChange = onToggle,
            colors = SwitchDefaults.colors(
                checkedThumbColor = TextPrimary,
                checkedTrackColor = Accent,
                uncheckedThumbColor = TextSecondary,
                uncheckedTrackColor = ThemeColors.SurfaceMuted
            )
        )
    }
}
