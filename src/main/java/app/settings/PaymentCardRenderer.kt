/*
 * Draws the body of a checkout sheet for a membership key inside a caller's column, with a title
 * and validity line, a payment-method picker, and cancel and confirm buttons. The caller owns all
 * selection and visibility in MutableState holders, so this renderer only reads and writes them
 * and keeps no state of its own. Tapping a method writes its code into selectedMethod, and cancel
 * writes false into showPaySheet. Confirm runs a MembershipGateAction built from the same holders
 * plus the plan, repository and callbacks.
 */
package app.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.member.KeyInfo
import app.member.MemberRepository
import app.member.MemberState
import app.plugin.PluginManager
import app.theme.ThemeColors
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the sheet's shared state holders along with the context, callbacks, scope, plan and
 * repository that the confirm action needs, and passes the holders on by reference so the action
 * gets the same objects the sheet edits.
 */
class PaymentCardRenderer(
    val selectedKey: MutableState<KeyInfo>,
    val selectedMethod: MutableState<String>,
    val showPaySheet: MutableState<Boolean>,
    val pendingTradeNo: MutableState<Boolean>,
    val context: Context,
    val onDismiss: () -> Unit,
    val activity: PluginManager?,
    val onError: (String) -> Unit,
    val scope: CoroutineScope,
    val plan: MemberState,
    val repository: MemberRepository,
)
{
    /**
     * Written as an operator extension on ColumnScope so a caller inside a Column can invoke the
     * renderer directly; it adds one padded inner Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {

        Column(Modifier.padding(18.dp)) {
            Text(
                "开通${selectedKey.value.label}",
                style = MaterialTheme.typography.titleMedium,
            )

            Spacer(Modifier.height(4.dp))

            // The price appears only when it is positive: a price of 0.0 shows just the period,
            // while 30.0 appends " · ¥" and the output of formatPrice.
            Text(
                "有效期 ${selectedKey.value.period}${
                    if (selectedKey.value.price > 0.0) {
                        " · ¥${formatPrice(selectedKey.value.price)}"
                    } else {
                        ""
                    }
                }",
                style = ThemeColors.captionStyle().copy(fontSize = 12.sp),
            )

            // For the free key the picker is hidden and nothing writes selectedMethod, so it keeps
            // whatever value it held before.
            if (selectedKey.value != KeyInfo.Free) {
                Spacer(Modifier.height(14.dp))
                Text("支付方式", color = ThemeColors.secondaryText, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(8.dp))
                // A row shows as selected when selectedMethod equals its code ("wechat", "alipay"
                // or "balance"), and tapping the row writes that code, so at most one row is
                // selected at a time.
                PaymentMethodRow(
                    "微信支付",
                    "推荐 · 免手续费",
                    selectedMethod.value == "wechat",
                    { selectedMethod.value = "wechat" },
                )
                Spacer(Modifier.height(6.dp))
                PaymentMethodRow(
                    "支付宝",
                    "花呗分期可用",
                    selectedMethod.value == "alipay",
                    { selectedMethod.value = "alipay" },
                )
                Spacer(Modifier.height(6.dp))
                PaymentMethodRow(
                    "蜂能余额",
                    "可用 ¥${formatPrice(plan.balance)}",
                    selectedMethod.value == "balance",
                    { selectedMethod.value = "balance" },
                )
            }

            Spacer(Modifier.height(14.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // 取消
                Box(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(ThemeColors.surface)
                        .border(1.dp, ThemeColors.border, RoundedCornerShape(10.dp))
                        .clickable { showPaySheet.value = false }
                        .padding(vertical = 10.dp)
                ) {
                    // Cancel only sets showPaySheet to false; it does not call onDismiss or reset
                    // the selected key or method.
                    Text(
                        "取消",
                        color = ThemeColors.secondaryText,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // Kept across recompositions and rebuilt only when a listed key changes; the state
                // holders are not keys, so changing the selected key or method reuses this same
                // instance.
                val confirmAction: MembershipGateAction = remember(plan, onError, scope, activity, repository, onDismiss, context) {
                    MembershipGateAction(
                        selectedKey,
                        showPaySheet,
                        pendingTradeNo,
                        selectedMethod,
                        context,
                        onDismiss,
                        activity,
                        onError,
                        scope,
                        plan,
                        repository
                    )
                }
                // 确认按钮
                Box(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(ThemeColors.accent)
                        .clickable(onClick = confirmAction)
                        .padding(vertical = 10.dp)
                ) {
                    // Uses the same free-key test as the picker, so the free key gets the
                    // activation label and paid keys get the payment label.
                    Text(
                        if (selectedKey.value == KeyInfo.Free) "确认开通" else "确认支付",
                        style = MaterialTheme.typography.labelLarge.copy(
                            color = Color(0xFF1B1F27),
                            fontWeight = FontWeight.SemiBold,
                        )
                    )
                }
            }
        }
    }
}
