/*
 * Runs the trial request and, only on a successful Result, marks the trial active and not expired,
 * fetches the remaining days, reloads config, key entry and settings into the card's text states,
 * and reports a fixed message. On failure only a message is sent, carrying the error text or a
 * fallback, and every state is left unchanged.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.config.PluginRepository
import app.plugin.ApiKeyEntry
import app.plugin.PluginManager
import kotlinx.coroutines.CoroutineScope

/**
 * "开始试用": asks the platform for a trial (the container's saveTrialDevice, POST
 * /api/app/trial/start) and, once it is granted, shows the trial state and the stored keys.
 * The states arrive in the trial card's order (FormSaveTask passes them through).
 */
class TrialEnableAction(
    private val manager: PluginManager,
    private val configSource: PluginRepository,
    private val onMessage: (String) -> Unit,
    private val trialExpired: MutableState<Boolean>,
    private val trialActive: MutableState<Boolean>,
    private val trialDays: MutableState<Long>,
    private val configState: MutableState<ApiKeyEntry?>,
    private val appIdState: MutableState<String>,
    private val resourceIdState: MutableState<String>,
    private val modelState: MutableState<String>,
    private val tokenState: MutableState<String>,
    private val extraAState: MutableState<String>,
    private val extraBState: MutableState<String>,
    private val extraCState: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.saveTrialDevice().onSuccess {
            trialActive.value = true
            trialExpired.value = false
            // Asked only after the grant succeeds.
            trialDays.value = manager.getTrialRemainingDays()
            // Three separate reads feed the states: the config, the key entry and the settings.
            configSource.loadConfig().let { config ->
                configState.value = configSource.apiKeyEntry()
                val settings = configSource.loadSettings()
                appIdState.value = config.accessToken
                resourceIdState.value = settings.baseUrl
                modelState.value = settings.provider
                tokenState.value = settings.model
                extraAState.value = config.extraA
                extraBState.value = config.model
                extraCState.value = config.resourceId
            }
            // Sent only after every state is set; an exception from a load in this block is not
            // turned into the failure message but leaves invoke, with the trial flags already
            // changed.
            onMessage("试用已开启，生产/语音/视觉 KEY 已加密保存")
        }.onFailure { e ->
            onMessage(e.message ?: "试用开启失败")
        }
    }
}
