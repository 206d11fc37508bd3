/*
 * Saves model settings from four text states into the plugin repository, then reports a message
 * through onSaved.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.config.PluginRepository
import kotlinx.coroutines.CoroutineScope

class AiConfigSaver(private val configRepository: PluginRepository,
                    private val onSaved: (String) -> Unit,
                    private val providerInput: MutableState<String>,
                    private val apiKeyInput: MutableState<String>,
                    private val modelInput: MutableState<String>,
                    private val baseUrlInput: MutableState<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Whitespace-only input such as "  " falls back to "deepseek", and the same provider name
        // keys the API key saved below.
        val provider = providerInput.value.trim().ifBlank { "deepseek" }
        configRepository.store.putString("provider", provider)
        configRepository.saveApiKey(provider, apiKeyInput.value.trim())
        configRepository.store.putString("model", modelInput.value.trim())
        // A blank base URL skips the write, so any stored value stays as it was, whereas a blank
        // model is still written.
        if (!baseUrlInput.value.isBlank()) {
            configRepository.store.putString("base_url", baseUrlInput.value.trim())
        }
        onSaved("模型配置已保存")
    }
}
