package config

/**
 * The model and voice settings one turn runs with: the LLM provider and its key for [api.LlmClient],
 * the TTS switch, key, voice and resource for [app.chat.TtsStreamClient] / [app.audio.SpeechController].
 */
data class EngineConfig(
    val provider: String = "deepseek",
    val apiKeys: Map<String, String> = emptyMap(),
    val apiKey: String = "",
    val baseUrl: String = "",
    val model: String = "",
    val temperature: Double = 0.7,
    val name: String = "",
    val ttsEnabled: Boolean = true,
    val ttsApiKey: String = "",
    /** Index into [app.chat.VoiceCatalog.voices]. */
    val ttsVoice: Int = 0,
    /** Speaker id used when no voice is passed. */
    val defaultVoice: String = "",
    /** TTS resource id sent as X-Api-Resource-Id. */
    val resourceId: String = "",
    /** The PC gateway's host (pc_host), which also serves updates. */
    val host: String = "",
    /** The speech recogniser's model, as the voice plugin's settings name it. */
    val asrModel: String = "",
    /** The enabled plugins' ids. */
    val pluginIds: List<String> = emptyList(),
)
