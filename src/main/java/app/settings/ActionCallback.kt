package app.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.account.AccountRepository
import app.screens.ToggleServiceJob
import app.services.ServiceEntry

/**
 * Each call launches its own submit in scope; calls do not wait for one another.
 */
internal class ActionCallback(
    private val scope: CoroutineScope,
    private val repository: AccountRepository,
    private val status: MutableState<String>,
    private val loading: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        scope.launch {
            SubmitVoiceTextAction(repository, it, status, loading)
        }
    }
}

internal class ServiceToggleCallback(
    private val states: SnapshotStateMap<String, Boolean>,
    private val scope: CoroutineScope,
    private val services: ServiceEntry,
    private val statusState: MutableState<Any?>,
) : (String) -> Unit {
    override fun invoke(key: String) {
        m0.c_2.l()
        // A key with no entry counts as disabled; the value is read before launching.
        val enabled = states[key] ?: false
        scope.launch {
            ToggleServiceJob(states, key, services, enabled, statusState)
        }
    }
}
