/*
 * Builds the body lambda for a recharge-order summary card: a column padded by 14dp, with a
 * heading and four label/value rows for recharge amount, gift amount, payment method and order
 * number. Both amounts go through formatPrice with a currency prefix, and the gift also gets a
 * plus sign. The payment method comes in as a State, so a change to its value shows up on
 * recomposition.
 */
package app.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.ThemeColors

// Body of the WaspCard that summarizes a recharge order
internal fun rechargeOrderCardContent(
  rechargeAmount: Double,
  giftAmount: Double,
  paymentMethod: State<String>,
  orderNumber: String,
  ): @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(14.dp)) {
      Text("订单信息", color = ThemeColors.labelColor, style = MaterialTheme.typography.bodyMedium)
      Spacer(Modifier.height(8.dp))
      Row(Modifier.fillMaxWidth()) {
        // Weight 1f lets the label take all leftover width, which pushes the value to the right
        // edge; each row uses the same layout.
        Text("充值金额", Modifier.weight(1f), color = ThemeColors.labelColor, style = MaterialTheme.typography.bodyMedium)
        Text("¥${formatPrice(rechargeAmount)}", color = ThemeColors.valueColor, style = MaterialTheme.typography.titleMedium)
      }
      Row(Modifier.fillMaxWidth()) {
        Text("赠送", Modifier.weight(1f), color = ThemeColors.labelColor, style = MaterialTheme.typography.bodyMedium)
        Text("+¥${formatPrice(giftAmount)}", color = ThemeColors.accentColor, style = MaterialTheme.typography.titleMedium)
      }
      Row(Modifier.fillMaxWidth()) {
        Text("支付方式", Modifier.weight(1f), color = ThemeColors.labelColor, style = MaterialTheme.typography.bodyMedium)
        // Reading paymentMethod.value here subscribes this scope to the State, so the label
        // re-renders on change; any value other than "alipay" or "balance", including an empty
        // string, falls through to the else label.
        Text(when(paymentMethod.value) {
          "alipay" -> "支付宝"
          "balance" -> "蜂能余额"
          else -> "微信支付"
        }, color = ThemeColors.valueColor, style = MaterialTheme.typography.titleMedium)
      }
      Row(Modifier.fillMaxWidth()) {
        Text("订单号", Modifier.weight(1f), color = ThemeColors.labelColor, style = MaterialTheme.typography.bodyMedium)
        // The order number sets no explicit color and uses the base text style shrunk to 11sp.
        Text(orderNumber, style = ThemeColors.baseTextStyle().copy(fontSize = 11.sp))
      }
    }
}
