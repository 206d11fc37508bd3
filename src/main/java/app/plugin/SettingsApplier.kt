/*
 * Applies one named settings group by storing the map in the audio player and the AI service. When
 * the group is the one currently tracked, it also mirrors the map into display state and
 * refreshes. It then writes values specific to the voice, humor or pc_remote group and syncs
 * tools. Every step runs inside a single runCatching, so a failure silently skips the remaining
 * steps and apply never throws.
 */
package app.plugin

import app.chat.VoiceCatalog

class SettingsApplier(
    private val appServices: PluginManager,
    private val settingsSnapshot: String,
    private val settingsMap: Map<String, String>
) {
    suspend fun apply() {
        runCatching {
            val configName = settingsSnapshot
            val config = settingsMap
            appServices.audioPlayer.putConfig(configName, config)

            appServices.aiService.saveSettings(configName, config)

            if (configName == appServices.cacheStore4.value) {
                appServices.displayMode.value = config
                appServices.refreshState()
            }

            when (configName) {
                "voice" -> {
                    val voiceRaw = config["voiceIndex"] ?: "0"
                    // Non-numeric values are looked up by voice name
                    val index = voiceRaw.toIntOrNull() ?: run {
                        when {
                            VoiceCatalog.voices.any { it.displayName == voiceRaw } -> {
                                VoiceCatalog.voices.indexOfFirst { it.displayName == voiceRaw }
                            }
                            else -> 0
                        }
                    }
                    // Clamping keeps the stored index inside the catalog; for example, 9 with five
                    // voices stores 4.
                    appServices.aiService.store.putInt(
                        "voice_index",
                        index.coerceIn(0, VoiceCatalog.voices.lastIndex),
                    )
                    appServices.aiService.applyVoice(VoiceCatalog.getVoice(index).speaker)
                }
                "humor" -> appServices.aiService.store.putString(
                    "humor_level",
                    ((config["humorLevel"]?.toIntOrNull() ?: 30).coerceIn(0, 100) / 100f)
                        .coerceIn(0f, 1f)
                        .toString(),
                )
                "pc_remote" -> config["pcHost"]?.trim()?.let { host ->
                    if (host.isNotBlank()) appServices.aiService.store.putString("pc_host", host)
                }
            }

            // The port is stored only when it parses as an integer, so a non-numeric value leaves
            // the previously stored port in place.
            if (configName == "pc_remote" && config["pcPort"] != null) {
                config["pcPort"]?.toIntOrNull()?.let { port ->
                    appServices.aiService.store.putInt("pc_port", port)
                }
            }

            appServices.syncTools()
        }
    }
}
