package app.backup

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.config.PluginRepository

/**
 * Populates the per-module on/off state. Seeds the enabled-module set from the saved config's
 * toggle ids, resolves each module's effective state (a per-module override beats the config
 * flag; modules without a flag fall back to enabled), writes it into the [toggles] map, then
 * passes the config's count to [callback].
 */
class ModuleToggleCollector(
    private val repository: PluginRepository,
    private val enabled: MutableState<Set<String>>,
    private val toggles: SnapshotStateMap<String, Boolean>,
    private val callback: MutableIntState
) {
    /** Loads per-module toggles and passes the config's count to the callback. */
    suspend fun collect() {
        val cfg = repository.loadConfig()
        // Seeded with every toggle id in the config, whatever each one resolves to below.
        enabled.value = cfg.toggleIds.toSet()
        // An explicit per-module override wins; otherwise the config flag, defaulting to enabled.
        for (id in cfg.toggleIds) {
            // Only a null override falls through, so a stored false still disables the module.
            // Example: loadToggle("weather") = false wins over cfg.weather = true.
            val resolved = repository.loadToggle(id) ?: when (id) {
                "gallery" -> true
                "contacts" -> true
                "recorder" -> true
                "calendar" -> true
                "camera_eye" -> cfg.cameraEye
                "auto_confirm" -> cfg.autoConfirm
                "sms" -> true
                "call_log" -> true
                "weather" -> cfg.weather
                "hotspot" -> cfg.hotspot
                "alarm" -> true
                "reminder" -> cfg.reminder
                "notes" -> true
                "music" -> cfg.music
                "qqmusic" -> true
                "video" -> cfg.video
                "voice" -> cfg.voice
                "web_search" -> cfg.webSearch
                "lunar" -> true
                "location" -> true
                "mihome" -> true
                "wps_office" -> true
                "events" -> true
                "pc_remote" -> cfg.pcRemote
                "phone_control" -> cfg.phoneControl
                "memory" -> cfg.memory
                "humor" -> cfg.humor
                "brain-evolver" -> true
                else -> true
            }
            // Only ids in cfg.toggleIds are written; entries already in the map for other ids are
            // left as they are.
            toggles[id] = resolved
        }
        // Receives the config's count, not the number of toggles written.
        callback.intValue = cfg.count
    }
}
