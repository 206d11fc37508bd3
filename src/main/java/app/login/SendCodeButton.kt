package app.login

import H.LocalTypography
import H.Text
import androidx.compose.runtime.Composable
import layout.ButtonScope

@Composable
internal fun ButtonScope.SendCodeButton(sending: Boolean, secondsRemaining: Int) {
    // Sending outranks the countdown. The default label returns once seconds reach zero.
    val label = when {
        sending -> "发送中…"
        secondsRemaining > 0 -> "${secondsRemaining}s"
        else -> "获取验证码"
    }
    Text(label, style = LocalTypography.current.buttonStyle)
}
