package app.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.companion.CompanionManager

/**
 * The companion skin switch: each call launches its own profile update (name and persona from the
 * given states) in scope; calls do not wait for one another.
 */
class ActionCallback(
    private val scope: CoroutineScope,
    private val repository: CompanionManager,
    private val nameState: MutableState<String>,
    private val personaState: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        scope.launch {
            SubmitVoiceTextAction(repository, it, nameState, personaState).run()
        }
    }
}
