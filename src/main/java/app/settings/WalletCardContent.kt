/*
 * Renders two settings cards: an account summary with sync and logout buttons, and a coin exchange
 * form. Neither composable keeps state of its own; every value it shows or edits comes in as a
 * parameter, mostly MutableState holders owned by the caller. Clicks are handed to action objects
 * built from those same holders plus a CoroutineScope and a session or repository. Whatever those
 * actions write back into the holders shows up here on the next recomposition.
 */
package app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.api.ApiClient
import app.api.LoginResult
import app.member.MemberRepository
import app.member.findTier
import app.theme.WaspBgInput
import app.theme.WaspBorder
import app.theme.WaspGold
import app.theme.WaspPrimary
import app.theme.WaspSuccess
import app.theme.WaspTextMuted
import app.theme.waspMonoTextStyle
import app.ui.card.PanelCard
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * This takes the profile and dashboard as MutableState, not plain values, so the sync and logout
 * tasks can write back into the caller's state.
 */
@Composable
fun AccountCard(
    user: LoginResult,
    scope: CoroutineScope,
    session: ApiClient,
    onMessage: (String) -> Unit,
    profileState: MutableState<Any?>,
    dashboardState: MutableState<Any?>,
) {
    PanelCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 lets the name column take all the spare width, which pushes the
                // verification badge to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(user.name, style = MaterialTheme.typography.titleMedium)
                    // The role line picks one of two labels, using the first only when user.role
                    // is exactly "engineer" and the second for every other value, including
                    // unexpected ones.
                    Text(
                        "\u5e73\u53f0\u89d2\u8272 \u00b7 " +
                            (if (user.role == "engineer") "AI \u5de5\u7a0b\u5e08" else "\u9700\u6c42\u65b9"),
                        color = WaspTextMuted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                val member = user.account
                // The badge uses the same colour for its text and, at 16 percent alpha, for its
                // background: WaspSuccess when the account is verified and WaspGold otherwise.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background((if (member.verified) WaspSuccess else WaspGold).copy(alpha = 0.16f))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                ) {
                    Text(
                        if (member.verified) "\u5df2\u8ba4\u8bc1" else "\u672a\u8ba4\u8bc1",
                        color = if (member.verified) WaspSuccess else WaspGold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The member value declared in the header Row is local to that Row's lambda, so
            // user.account is read again here for the detail rows below.
            val member = user.account
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth()) {
                Text(
                    "\u5e73\u53f0\u4f1a\u5458", Modifier.weight(1f),
                    color = WaspTextMuted, style = MaterialTheme.typography.labelSmall,
                )
                // The tier text is the label of whatever findTier returns for the stored tier
                // value.
                Text(findTier(member.tier).label, color = WaspGold, style = MaterialTheme.typography.bodySmall)
            }
            Row(Modifier.fillMaxWidth()) {
                Text(
                    "\u8702\u80fd\u4f59\u989d", Modifier.weight(1f),
                    color = WaspTextMuted, style = MaterialTheme.typography.labelSmall,
                )
                // The balance uses two fixed decimals with a fixed locale, so the decimal
                // separator does not follow the device setting; 1234.5 renders as the currency
                // sign then 1234.50, with no grouping separators because the pattern has no comma
                // flag.
                Text(
                    "\u00a5" + String.format(Locale.CHINA, "%.2f", member.balance),
                    style = waspMonoTextStyle().copy(fontSize = 12.sp),
                )
            }
            Row(Modifier.fillMaxWidth()) {
                Text(
                    "\u9080\u8bf7\u7801", Modifier.weight(1f),
                    color = WaspTextMuted, style = MaterialTheme.typography.labelSmall,
                )
                // ifBlank covers both empty and whitespace-only invite codes, showing a fixed
                // placeholder in place of an empty cell.
                Text(
                    member.inviteCode.ifBlank { "\u2014" },
                    style = waspMonoTextStyle().copy(fontSize = 12.sp),
                )
            }
            Spacer(Modifier.height(10.dp))
            // Both buttons have weight 1 inside an 8 dp spaced row, so they split the width into
            // equal halves.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The two buttons build the same QuestionSubmitAction from identical arguments,
                // apart from the final integer, 0 here and 1 for the second button.
                Box(
                    modifier = Modifier.weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(WaspBgInput)
                        .border(1.dp, WaspBorder, RoundedCornerShape(10.dp))
                        .clickable(onClick = QuestionSubmitAction(scope, session, onMessage, profileState, dashboardState, 0))
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("\u540c\u6b65", style = MaterialTheme.typography.labelLarge.copy(color = WaspPrimary))
                }
                Box(
                    modifier = Modifier.weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(WaspBgInput)
                        .border(1.dp, WaspBorder, RoundedCornerShape(10.dp))
                        .clickable(onClick = QuestionSubmitAction(scope, session, onMessage, profileState, dashboardState, 1))
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("\u9000\u51fa", style = MaterialTheme.typography.labelLarge.copy(color = WaspTextMuted))
                }
            }
        }
    }
}

/**
 * All five MutableState parameters belong to the caller: the balances, the input text and the
 * in-progress flag are read here and passed unchanged to the exchange task.
 */
@Composable
fun CoinExchangeCard(
    coinBalance: MutableState<Double>,
    exchangeInput: MutableState<String>,
    exchanging: MutableState<Boolean>,
    walletBalance: MutableState<Double>,
    onMessage: (String) -> Unit,
    scope: CoroutineScope,
    repository: MemberRepository,
) {
    PanelCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("\u6211\u7684\u8702\u5e01", color = WaspTextMuted, style = MaterialTheme.typography.labelSmall)
                // The coin count is formatted with formatPrice, unlike the account card's fixed
                // two-decimal pattern.
                Text(
                    formatPrice(coinBalance.value) + " \u679a",
                    style = waspMonoTextStyle().copy(color = WaspGold, fontSize = 14.sp),
                )
            }
            Text(
                "\u8702\u5e01\u4e0e\u94b1 1:1 \u5151\u6362\uff08\u4ec5\u652f\u6301\u94b1 \u2192 \u8702\u5e01\uff0c\u8702\u5e01\u4e0d\u53ef\u63d0\u73b0\uff09",
                color = WaspTextMuted,
                style = MaterialTheme.typography.labelSmall,
            )
            // Every keystroke is written straight into exchangeInput with no filtering, so the
            // field can hold any text, including an empty string, when the exchange task runs.
            OutlinedTextField(
                value = exchangeInput.value,
                onValueChange = { exchangeInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("\u5151\u6362\u91d1\u989d") },
                singleLine = true,
                colors = companionTextFieldColors(),
            )
            // A fresh WalletActionTask is created on every recomposition, so each click uses a
            // task built from the current holders; the wrapping lambda calls invoke and discards
            // any result so the handler has the Unit type clickable expects.
            Box(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(WaspSuccess.copy(alpha = 0.15f))
                    .border(1.dp, WaspSuccess.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                    // Disabled while an exchange is still running
                    // The task gets the caller's MutableState holders, so anything it writes to them
                    // shows up here on recomposition.
                    .clickable(
                        enabled = !exchanging.value,
                        onClick = WalletActionTask(exchangeInput, walletBalance, exchanging, coinBalance, onMessage, scope, repository).let { task -> { task.invoke(); Unit } },
                    )
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label follows the same exchanging flag that disables the click, so the
                // in-progress text and the disabled state always change together.
                Text(
                    if (exchanging.value) "\u5151\u6362\u4e2d\u2026" else "\u5151\u6362\u8702\u5e01\uff081:1\uff09",
                    style = MaterialTheme.typography.labelMedium.copy(color = WaspSuccess, fontWeight = FontWeight.Bold),
                )
            }
        }
    }
}
