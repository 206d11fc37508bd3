package app.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.screens.ToggleServiceJob
import app.services.ServiceEntry

// Split out of ActionCallback.kt; the same job as app/backup/PluginToggleHandler.kt (stays out of the build).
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
