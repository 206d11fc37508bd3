package app.config

/**
 * The voice service config as [PluginRepository.loadConfig] reads it: the Doubao access token
 * (voice_api_key), ASR and TTS resource ids, the TTS switch and the vision key, model and base URL
 * (extraA-C).
 */
data class PluginConfig(
    val appId: String,
    val resourceId: String,
    val model: String,
    val accessToken: String,
    val enabled: Boolean,
    val extraA: String,
    val extraB: String,
    val extraC: String,
    val timeout: Int,
)
