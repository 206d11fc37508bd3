package app.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The labels of the onboarding wizard's text buttons. */
object TextButtonContent {
    @JvmField val PREVIOUS_STEP: @Composable RowScope.() -> Unit = { Text("上一步") }
    @JvmField val SKIP_GUIDE: @Composable RowScope.() -> Unit = { Text("跳过引导") }
    @JvmField val HIDE: @Composable RowScope.() -> Unit = { Text("隐藏") }
}
