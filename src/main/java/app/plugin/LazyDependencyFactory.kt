/*
 * Builds one dependency on demand, with the case index choosing what invoke returns, so one class
 * serves as several zero-argument factories. The clients built in cases 4 and 6 re-run this
 * factory with case 1 or case 5 each time they need credentials, so settings are read at the
 * moment of use. Cases 0 and 5 block the calling thread on suspend work and turn failures into a
 * fallback value or an empty map.
 */
package app.plugin

import app.memory.MemoryStore
import config.EngineConfig
import app.speech.AsrClient
import app.speech.EngineState
import app.speech.SenseVoiceAsrClient
import com.torlano.app.R
import kotlinx.coroutines.runBlocking

class LazyDependencyFactory(private val appServices: PluginManager, private val caseIndex: Int) : () -> Any? {
    /**
     * Any index outside 0 to 7 falls through to a MemoryStore over the session store.
     */
    override fun invoke(): Any? = when (caseIndex) {
        0 -> {
            val st = runCatching {
                // Blocks the caller until the engine config is fetched; any failure, including a
                // failed cast, yields null and the manifest URL resource is used instead.
                runBlocking { FetchStateAction(appServices)() as EngineConfig }
            }.getOrNull()
            st?.host?.takeIf { !it.isBlank() }?.let {
                "http://$it:3723/api/update"
            } ?: appServices.context.getString(R.string.update_manifest_url).takeIf { it.isNotBlank() }
        }
        1 -> {
            val voiceInfo = appServices.modelLoader
            if (!voiceInfo.isTrialActive()) {
                emptyMap<String, String>()
            } else {
                val prefs = voiceInfo.prefs
                val map = mapOf(
                    "deepseekKey" to (prefs.getString("deepseekKey", "") ?: ""),
                    "voiceApiKey" to (prefs.getString("voiceApiKey", "") ?: ""),
                    "asrResourceId" to (prefs.getString("asrResourceId", "") ?: ""),
                    "ttsResourceId" to (prefs.getString("ttsResourceId", "") ?: ""),
                    "ttsSpeaker" to (prefs.getString("ttsSpeaker", "") ?: ""),
                    "visionApiKey" to (prefs.getString("visionApiKey", "") ?: ""),
                    "visionModel" to (prefs.getString("visionModel", "") ?: ""),
                    "visionBaseUrl" to (prefs.getString("visionBaseUrl", "") ?: ""),
                )
                // Only non-blank values are passed on
                val filtered = LinkedHashMap<String, String>()
                for ((key, value) in map) if (value.isNotBlank()) filtered.put(key, value)
                filtered
            }
        }
        2 -> appServices.behaviorTracker
        3 -> appServices.brainClient.value
        // The credential lambda re-invokes case 1 on every call, so it returns an empty map while
        // no trial is active.
        4 -> AsrClient(appServices.cacheStore) { @Suppress("UNCHECKED_CAST") (LazyDependencyFactory(appServices, 1)() as Map<String, String>) }
        5 -> try {
            runBlocking { RefreshTask(appServices).refresh() }
        } catch (_: Throwable) {
            null
        } as? Map<String, String> ?: emptyMap<String, String>()
        6 -> SenseVoiceAsrClient({ @Suppress("UNCHECKED_CAST") (LazyDependencyFactory(appServices, 5)() as Map<String, String>) })
        7 -> EngineState(appServices.bannerStore.value, appServices.asrService.value)
        else -> MemoryStore(appServices.sessionStore)
    }
}
