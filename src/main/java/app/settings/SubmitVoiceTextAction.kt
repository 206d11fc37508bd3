/*
 * Saves the profile from the screen: the enabled flag, the name from state with a fixed default
 * when blank or whitespace-only, and the description text as typed.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.companion.CompanionManager

class SubmitVoiceTextAction(
    private val repository: CompanionManager,
    private val enabled: Boolean,
    private val nameState: MutableState<String>,
    private val textState: MutableState<String>
) {
    suspend fun run() {
        val name = nameState.value.let { value ->
            if (!value.isBlank()) value else "小蜂"
        }
        val desc = textState.value
        repository.updateProfile(enabled, name, desc)
    }
}
