package app.settings

import K.d0_2
import app.plugin.PluginRepository
import kotlinx.coroutines.CoroutineScope

class AiConfigSaver(private val configRepository: PluginRepository,
                    private val onSaved: (String) -> Unit,
                    private val providerInput: d0_2,
                    private val apiKeyInput: d0_2,
                    private val modelInput: d0_2,
                    private val baseUrlInput: d0_2) {
    suspend fun invoke(scope: CoroutineScope) {
        // A blank or whitespace-only provider falls back to "deepseek". The API key is then saved
        // under that fallback name.
        val provider = (providerInput.value as String).trim().ifBlank { "deepseek" }
        configRepository.settings.putString("provider", provider)
        configRepository.saveApiKey(provider, (apiKeyInput.value as String).trim())
        configRepository.settings.putString("model", (modelInput.value as String).trim())
        // A blank base URL leaves any stored value unchanged, while model is always overwritten,
        // even with an empty string.
        if (!(baseUrlInput.value as String).isBlank()) {
            configRepository.settings.putString("base_url", (baseUrlInput.value as String).trim())
        }
        // This is reached only after every write returns, so a throwing write skips the message.
        onSaved("模型配置已保存")
    }
}
