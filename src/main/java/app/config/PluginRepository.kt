package app.config

import app.store.KeyValueStore
import config.EngineConfig

/**
 * The settings store as the TTS path reads it: [loadSettings] gathers the model and voice settings
 * that the settings screens write into the key-value store.
 */
class PluginRepository(val store: KeyValueStore) {

    fun loadSettings(): EngineConfig {
        val provider = store.get("provider")?.takeIf { it.isNotBlank() } ?: "deepseek"
        return EngineConfig(
            provider = provider,
            apiKey = store.get("api_key").orEmpty(),
            baseUrl = store.get("base_url").orEmpty(),
            model = store.get("model").orEmpty(),
            ttsEnabled = store.getBoolean("tts_enabled", true),
            ttsApiKey = store.get("voice_api_key").orEmpty(),
            ttsVoice = store.getInt("voice_index", 0),
            resourceId = store.get("tts_resource_id").orEmpty(),
        )
    }
}
