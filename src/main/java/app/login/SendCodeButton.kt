/*
 * Picks and shows the send-code button's text label from the sending flag and the seconds left in
 * the resend countdown.
 */
package app.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SendCodeButton(sending: Boolean, secondsRemaining: Int) {
    // Sending takes priority over the countdown; for example, sending=false and
    // secondsRemaining=42 shows "42s", and 0 or below shows the default prompt.
    val label = when {
        sending -> "发送中…"
        secondsRemaining > 0 -> "${secondsRemaining}s"
        else -> "获取验证码"
    }
    Text(label, style = MaterialTheme.typography.labelLarge)
}
