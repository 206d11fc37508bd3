package app.settings

import K.d0_2
import app.companion.CompanionManager
import app.config.PluginConfig
import app.config.PluginRepository

internal class LoadVoiceConfigAction(
    private val configSource: PluginRepository,
    private val repository: CompanionManager,
    private val configState: d0_2<PluginConfig?>,
    private val timeoutState: d0_2<Int>,
    private val appIdState: d0_2<String>,
    private val resourceIdState: d0_2<String>,
    private val modelState: d0_2<String>,
    private val tokenState: d0_2<String>,
    private val enabledState: d0_2<Boolean>,
    private val extraAState: d0_2<String>,
    private val extraBState: d0_2<String>,
    private val extraCState: d0_2<String>,
    private val nameState: d0_2<String>,
    private val descState: d0_2<String>
) {
    /**
     * An exception from loadConfig leaves every state unchanged, since nothing is written before
     * it returns.
     */
    suspend fun run() {
        val config = configSource.loadConfig()
        configState.value = config
        timeoutState.value = config.timeout
        // Blank values are replaced: app ID and token become "", resource ID and model get fixed
        // defaults.
        appIdState.value = config.appId.takeIf { !it.isBlank() } ?: ""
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
        repository.profile.value.let { profile ->
            nameState.value = profile.name
            descState.value = profile.persona
        }
    }
}
