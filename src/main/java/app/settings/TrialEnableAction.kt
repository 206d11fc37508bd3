package app.settings

import K.d0_2
import app.config.PluginConfig
import app.config.PluginRepository
import app.plugin.PluginManager

internal class TrialEnableAction(
    private val manager: PluginManager,
    private val configSource: PluginRepository,
    private val onMessage: (String) -> Unit,
    private val trialActive: d0_2<Boolean>,
    private val trialExpired: d0_2<Boolean>,
    private val trialDays: d0_2<Long>,
    private val configState: d0_2<PluginConfig?>,
    private val appIdState: d0_2<String>,
    private val resourceIdState: d0_2<String>,
    private val modelState: d0_2<String>,
    private val tokenState: d0_2<String>,
    private val extraAState: d0_2<String>,
    private val extraBState: d0_2<String>,
    private val extraCState: d0_2<String>
) {
    /**
     * On failure no state changes; only the error message, or a fallback text, is shown.
     */
    suspend fun run() {
        manager.saveTrialDevice().onSuccess {
            trialActive.value = true
            trialExpired.value = true
            trialDays.value = manager.getTrialRemainingDays()
            // The config is reloaded after the trial device is saved, so the fields show what is
            // stored once the trial starts.
            configSource.loadConfig().let { config ->
                configState.value = config
                // These values are copied as they are, without the blank defaults used when
                // loading the voice config.
                appIdState.value = config.appId
                resourceIdState.value = config.resourceId
                modelState.value = config.model
                tokenState.value = config.accessToken
                extraAState.value = config.extraA
                extraBState.value = config.extraB
                extraCState.value = config.extraC
            }
            onMessage("试用已开启，生产/语音/视觉 KEY 已加密保存")
        }.onFailure { e ->
            onMessage(e.message ?: "试用开启失败")
        }
    }
}
