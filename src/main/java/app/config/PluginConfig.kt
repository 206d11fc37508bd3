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
    /** The phone's ability modules (ModuleToggleCollector), each on unless switched off. */
    val toggleIds: List<String> = emptyList(),
    val count: Int = 0,
    val cameraEye: Boolean = true,
    val autoConfirm: Boolean = false,
    val weather: Boolean = true,
    val hotspot: Boolean = true,
    val reminder: Boolean = true,
    val music: Boolean = true,
    val video: Boolean = true,
    val voice: Boolean = true,
    val webSearch: Boolean = true,
    val pcRemote: Boolean = false,
    val phoneControl: Boolean = false,
    val memory: Boolean = true,
    val humor: Boolean = true,
)
