package app.settings

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.config.PluginRepository
import app.plugin.PluginManager
import kotlinx.coroutines.CoroutineScope

/**
 * Kotlin twin of ChatScreenContent.java (which calls material3 Button from Java): the wake-name save
 * button, whose click callback is a remembered WalletActionTask (mode 2).
 */
class ChatScreenContent(
    private val busyState: MutableState<String>,
    private val resultState: MutableState<Boolean>,
    private val context: Context,
    private val pluginManager: PluginManager,
    private val onError: (String) -> Unit,
    private val scope: CoroutineScope,
    private val repository: PluginRepository,
) {
    @Composable
    operator fun invoke() {
        // Rebuilt on first composition or when any key changes. busyState and resultState are
        // not keys, so new state objects keep the old callback.
        val callback = remember(context, pluginManager, scope, repository, onError) {
            WalletActionTask(busyState, resultState, context, pluginManager.appName, onError, scope, repository)
        }
        Button(onClick = { callback.invoke() }, content = SettingsComposables.saveDialogContent)
    }
}
