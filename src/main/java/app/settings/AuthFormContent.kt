package app.settings

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.member.KeyInfo
import app.member.MemberRepository
import app.member.MemberState
import app.plugin.PluginManager
import app.ui.card.PanelCard
import kotlinx.coroutines.CoroutineScope

/**
 * Composable content hosting the payment card in a padded, full-width section (the Kotlin form of
 * AuthFormContent.java, which cannot call the Dp padding from Java).
 */
class AuthFormContent(
    private val phoneState: MutableState<KeyInfo>,
    private val passwordState: MutableState<String>,
    private val codeState: MutableState<Boolean>,
    private val stateD: MutableState<Boolean>,
    private val context: Context,
    private val onDone: () -> Unit,
    private val repository: PluginManager?,
    private val onError: (String) -> Unit,
    private val scope: CoroutineScope,
    private val profile: MemberState,
    private val settings: MemberRepository,
) {
    @Composable
    operator fun invoke() {
        // Full width with 24 horizontal padding; the vertical padding stays at its default.
        PanelCard(Modifier.fillMaxWidth().padding(horizontal = 24.dp), null) {
            val renderer = PaymentCardRenderer(
                phoneState,
                passwordState,
                codeState,
                stateD,
                context,
                onDone,
                repository,
                onError,
                scope,
                profile,
                settings
            )
            with(renderer) { invoke() }
        }
    }
}
