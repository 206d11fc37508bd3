package app.login

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.assistant.AssistantPhase
import app.onboarding.AgeSection
import app.theme.ThemeColors

/**
 * Stateless content bodies chosen by kind. The seven static instances are the only ones created in
 * this class.
 */
class HintTextContent(val kind: Int) {
    @Composable
    operator fun invoke() {
        when (kind) {
            // Kind 0 draws the status indicator fixed to the idle phase instead of text, so it
            // never shows a live phase.
            0 -> AgeSection.AgentStatusIndicator(null, AssistantPhase.Idle, Modifier.size(104.dp), animate = false)
            // Kinds pair up as a label followed by its dimmed hint: 1 and 2 for the password, 3 and
            // 4 for the phone number, 5 and 6 for the code.
            1 -> Text("登录密码")
            2 -> Text("至少 8 位", color = ThemeColors.textSecondary.copy(alpha = 0.6f))
            3 -> Text("手机号")
            4 -> Text("11 位手机号", color = ThemeColors.textSecondary.copy(alpha = 0.6f))
            5 -> Text("验证码")
            // This branch covers kind 6 and any value outside 0 to 5, so an unknown kind still
            // shows the six-digit hint.
            else -> Text("6 位数字", color = ThemeColors.textSecondary.copy(alpha = 0.6f))
        }
    }

    companion object {
        // Field names do not follow kind order. The switch goes by the number, so keep each
        // constructor argument matched to its case.
        @JvmField val idleLabel = HintTextContent(0)
        @JvmField val passwordLabel = HintTextContent(1)
        @JvmField val minEightDigitLabel = HintTextContent(2)
        @JvmField val phoneLabel = HintTextContent(3)
        @JvmField val elevenDigitLabel = HintTextContent(4)
        @JvmField val codeLabel = HintTextContent(5)
        @JvmField val sixDigitLabel = HintTextContent(6)
    }
}
