package app.config

import app.api.TrialInfo
import app.plugin.ApiKeyEntry
import app.store.KeyValueStore
import config.EngineConfig
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * The settings store as the TTS path reads it: [loadSettings] gathers the model and voice settings
 * that the settings screens write into the key-value store.
 *
 * It is also the settings screen's store (the container's `settingsStore` / `configStore`): model
 * keys per provider ([saveApiKey]), voice keys ([loadConfig]), the wake name ([save] / [refresh],
 * [appName]) and the trial state the platform hands out ([saveTrial], [isTrialActive]).
 * Values are kept in plain SharedPreferences through [KeyValueStore].
 */
class PluginRepository(val store: KeyValueStore) {

    /** The assistant's name as the screens show it; [refresh] reloads it from the store. */
    val appName = MutableStateFlow(store.get("app_name")?.takeIf { it.isNotBlank() } ?: "TorlaNo")

    fun loadSettings(): EngineConfig {
        val provider = store.get("provider")?.takeIf { it.isNotBlank() } ?: "deepseek"
        val key = store.get("api_key_$provider") ?: store.get("api_key").orEmpty()
        return EngineConfig(
            provider = provider,
            apiKeys = if (key.isBlank()) emptyMap() else mapOf(provider to key),
            apiKey = key,
            baseUrl = store.get("base_url").orEmpty(),
            model = store.get("model").orEmpty(),
            name = provider,
            ttsEnabled = store.getBoolean("tts_enabled", true),
            ttsApiKey = store.get("voice_api_key").orEmpty(),
            ttsVoice = store.getInt("voice_index", 0),
            resourceId = store.get("tts_resource_id").orEmpty(),
            defaultVoice = store.get("tts_speaker").orEmpty(),
            asrModel = store.get("asr_model").orEmpty(),
            host = store.get("pc_host").orEmpty(),
            pluginIds = pluginIds(),
        )
    }

    // ── plugins: enabled ids and each plugin's settings ──

    private fun pluginIds(): List<String> = store.get("plugin_ids").orEmpty().split(',').filter { it.isNotBlank() }

    fun savePluginIds(ids: List<String>) = store.putString("plugin_ids", ids.distinct().joinToString(","))

    /** Switches a plugin on: its flag, and its id in the enabled list. */
    fun enablePlugin(id: String): List<String> {
        store.putBoolean("plugin_enabled_$id", true)
        val ids = loadSettings().pluginIds + id
        savePluginIds(ids)
        return ids.distinct()
    }

    /** A plugin's settings as SettingsApplier last saved them. */
    fun saveSettings(id: String, config: Map<String, String>) =
        store.putString("plugin_config_$id", JSONObject(config).toString())

    fun fetchPluginConfig(id: String): Map<String, Any> {
        val o = runCatching { JSONObject(store.get("plugin_config_$id") ?: return emptyMap()) }.getOrNull() ?: return emptyMap()
        return o.keys().asSequence().associateWith { o.get(it) }
    }

    fun clearPluginConfig(id: String) = store.remove("plugin_config_$id")

    fun clearPluginData(id: String) = store.remove("plugin_data_$id")

    fun clearPluginCache(id: String) = store.remove("plugin_cache_$id")

    /** The speaker the replies are read with. */
    fun applyVoice(speaker: String) = store.putString("tts_speaker", speaker)

    // ── account (onboarding and login) ──

    /** The account's own preferences (onboarding_done, user_call_name ...). */
    val preferences: KeyValueStore get() = store

    fun saveUserName(name: String) = store.putString("user_name", name)

    /** The assistant's name, which is also the wake name the screens show. */
    fun saveAiName(name: String) {
        store.putString("app_name", name)
        appName.value = name
    }

    /** Keeps the signed-in user as the platform account the settings show. */
    fun syncAccount() = store.putString("platform_account", store.get("user_name").orEmpty())

    /** Re-reads the saved names, so the screens show what onboarding stored. */
    fun saveProfile() = refresh()

    /** The model key as the trial card shows it: null while no key is stored. */
    fun apiKeyEntry(): ApiKeyEntry? {
        val c = loadSettings()
        if (c.apiKey.isBlank()) return null
        return ApiKeyEntry(c.provider, c.apiKey, c.baseUrl, c.model)
    }

    /** Stores the key of one provider; it is also the key in use while that provider is chosen. */
    fun saveApiKey(provider: String, key: String) {
        store.putString("api_key_$provider", key)
        store.putString("api_key", key)
    }

    /** The voice service config written by the voice key card (SaveVoiceKeysJob) and the vision card. */
    fun loadConfig(): PluginConfig = PluginConfig(
        appId = store.get("voice_app_id").orEmpty(),
        resourceId = store.get("asr_resource_id").orEmpty(),
        model = store.get("tts_resource_id").orEmpty(),
        accessToken = store.get("voice_api_key").orEmpty(),
        enabled = store.getBoolean("tts_enabled", true),
        extraA = store.get("vision_api_key").orEmpty(),
        extraB = store.get("vision_model").orEmpty(),
        extraC = store.get("vision_base_url").orEmpty(),
        timeout = store.getInt("voice_timeout", 30),
        toggleIds = (MODULE_IDS + pluginIds()).distinct(),
        count = MODULE_IDS.count { loadToggle(it) != false },
        cameraEye = store.getBoolean("module_camera_eye", true),
        autoConfirm = store.getBoolean("module_auto_confirm", false),
        weather = store.getBoolean("module_weather", true),
        hotspot = store.getBoolean("module_hotspot", true),
        reminder = store.getBoolean("module_reminder", true),
        music = store.getBoolean("module_music", true),
        video = store.getBoolean("module_video", true),
        voice = store.getBoolean("module_voice", true),
        webSearch = store.getBoolean("module_web_search", true),
        pcRemote = store.getBoolean("module_pc_remote", false),
        phoneControl = store.getBoolean("module_phone_control", false),
        memory = store.getBoolean("module_memory", true),
        humor = store.getBoolean("module_humor", true),
    )

    /**
     * A module's switch: off while its plugin is not in the enabled ids (never installed, disabled
     * or uninstalled); else as switched by hand; null while it follows the config.
     */
    fun loadToggle(id: String): Boolean? =
        if (id !in pluginIds()) false
        else if (store.contains("plugin_enabled_$id")) store.getBoolean("plugin_enabled_$id") else null

    /** Every stored key the settings screen shows, under the names its savers write. */
    fun decryptedConfig(): Map<String, String> = listOf(
        "provider", "api_key", "model", "base_url",
        "voice_api_key", "asr_resource_id", "tts_resource_id",
        "vision_api_key", "vision_model", "vision_base_url",
        "app_name", "trial_expires_at",
    ).mapNotNull { k -> store.get(k)?.let { k to it } }.toMap()

    /** All stored string entries of [decryptedConfig] (the trial card checks trial_expires_at). */
    fun all(): Map<String, String> = decryptedConfig()

    /** The platform account the settings were saved under (the device id until one logs in). */
    fun accountId(): String = store.get("platform_account").orEmpty().ifBlank { store.get("platform_device_id").orEmpty() }

    /** Saves the wake name (already trimmed and capped by the caller). */
    fun save(name: String) {
        store.putString("app_name", name)
    }

    /** Reloads [appName] from the store. */
    fun refresh() {
        appName.value = store.get("app_name")?.takeIf { it.isNotBlank() } ?: "TorlaNo"
    }

    // ── trial (POST /api/app/trial/start) ──

    /** Keeps a started trial: its token, expiry and the production keys the platform hands out. */
    fun saveTrial(info: TrialInfo) {
        store.putString("trial_token", info.token)
        store.putString("trial_expires_at", info.expiresAt.toString())
        info.config.forEach { (k, v) -> store.putString(k, v) }
    }

    fun trialExpiresAt(): Long = store.get("trial_expires_at")?.toLongOrNull() ?: 0L

    fun isTrialActive(now: Long = System.currentTimeMillis()): Boolean = trialExpiresAt() > now

    /** Whole days left, rounded up; 0 once the trial has ended. */
    fun trialRemainingDays(now: Long = System.currentTimeMillis()): Long {
        val left = trialExpiresAt() - now
        return if (left <= 0L) 0L else (left + DAY_MS - 1) / DAY_MS
    }

    /** The production keys of the trial, as the platform named them (only while the trial is active). */
    fun trialKeys(): Map<String, String> = if (!isTrialActive()) emptyMap() else
        TRIAL_KEYS.mapNotNull { k -> store.get(k)?.takeIf { it.isNotBlank() }?.let { k to it } }.toMap()

    /** Ends the trial here: the production keys are cleared, the expiry stays so the card shows the end. */
    fun clearTrialState() {
        store.remove("trial_token")
        TRIAL_KEYS.forEach { store.remove(it) }
    }

    companion object {
        private const val DAY_MS = 24L * 60 * 60 * 1000
        /** The phone's ability modules, in the order the switches show. */
        val MODULE_IDS = listOf(
            "gallery", "contacts", "recorder", "calendar", "camera_eye", "auto_confirm", "sms", "call_log",
            "weather", "hotspot", "alarm", "reminder", "notes", "music", "qqmusic", "video", "voice",
            "web_search", "lunar", "location", "mihome", "wps_office", "events", "pc_remote",
            "phone_control", "memory", "humor", "brain-evolver",
        )

        val TRIAL_KEYS = listOf(
            "deepseekKey", "voiceApiKey", "asrResourceId", "ttsResourceId", "ttsSpeaker",
            "visionApiKey", "visionModel", "visionBaseUrl",
        )
    }
}
