/*
 * Hands the current trial flags, the day count and the key-cleared flag, plus a force flag fixed
 * at construction, to CompanionManager.setProactive as one suspend call.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.companion.CompanionManager
import kotlinx.coroutines.CoroutineScope

/**
 * ============================================================================
 * 试用状态持久化协程体
 * ============================================================================
 */
class TrialStatusSaver(private val repository: CompanionManager,
                       private val force: Boolean,
                       private val trialActive: MutableState<Boolean>,
                       private val trialDays: MutableState<Int>,
                       private val trialExpired: MutableState<Boolean>,
                       private val keyCleared: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The four states are read only when invoke runs, so changes made after construction reach
        // setProactive, while force stays the same for every call.
        repository.setProactive(trialActive.value,
            trialDays.value,
            trialExpired.value,
            keyCleared.value, this.force)
    }
}
