/*
 * Writes the current enabled flag, API key and resource id states to the companion profile through
 * updateProfile, then reports a confirmation.
 */
package app.settings

import app.companion.CompanionManager
import androidx.compose.runtime.MutableState

class ResetVoiceDefaultsJob(
    private val repository: CompanionManager,
    private val onResult: (String) -> Unit,
    private val enabledState: MutableState<Boolean>,
    private val apiKeyState: MutableState<String>,
    private val resourceIdState: MutableState<String>
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {

    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        repository.updateProfile(enabledState.value, apiKeyState.value, resourceIdState.value)
        // The message is fixed and is sent whatever updateProfile did.
        onResult("已恢复默认「小蜂」")
    }
}
