/*
 * Fills a settings screen's Compose states from the stored plugin config and the companion
 * profile. The config is loaded first and copied field by field, with blank text values swapped
 * for fixed defaults; the companion settings load is then attempted and the profile's name and
 * persona are copied. The scope argument is not used.
 */
package app.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import app.companion.CompanionManager
import app.config.PluginConfig
import app.config.PluginRepository

class LoadVoiceConfigAction(
    private val configSource: PluginRepository,
    private val repository: CompanionManager,
    private val configState: MutableState<PluginConfig?>,
    private val timeoutState: MutableState<Int>,
    private val appIdState: MutableState<String>,
    private val resourceIdState: MutableState<String>,
    private val modelState: MutableState<String>,
    private val tokenState: MutableState<String>,
    private val enabledState: MutableState<Boolean>,
    private val extraAState: MutableState<String>,
    private val extraBState: MutableState<String>,
    private val extraCState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val descState: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Not guarded, so if this load throws no state is written at all.
        val config = configSource.loadConfig()
        configState.value = config
        timeoutState.value = config.timeout
        // takeIf gives null for blank text, so "  " becomes the fallback; here that fallback is
        // empty, which turns whitespace-only into "".
        appIdState.value = config.appId.takeIf { !it.isBlank() } ?: ""
        // A blank resource id falls back to a fixed non-empty default.
        resourceIdState.value = config.resourceId.takeIf { !it.isBlank() } ?: "volc.seedasr.auc"
        modelState.value = config.model.takeIf { !it.isBlank() } ?: "seed-tts-2.0"
        tokenState.value = config.accessToken.takeIf { !it.isBlank() } ?: ""
        enabledState.value = config.enabled
        extraAState.value = config.extraA
        extraBState.value = config.extraB
        extraCState.value = config.extraC
        // A failed settings load is ignored; name and persona come from whatever profile
        // currently holds.
        runCatching { repository.loadSettings() }
        // Read after the settings attempt, so a successful load is seen here.
        repository.profile.value.let { profile ->
            nameState.value = profile.name
            descState.value = profile.persona
        }
    }
}
