package app.settings

import K.Z0_2
import app.companion.CompanionManager
import kotlinx.coroutines.CoroutineScope

/**
 * ============================================================================
 * 试用状态持久化协程体
 * ============================================================================
 */
class TrialStatusSaver(private val repository: CompanionManager,
                       private val force: Boolean,
                       private val trialActive: Z0_2,
                       private val trialDays: Z0_2,
                       private val trialExpired: Z0_2,
                       private val keyCleared: Z0_2) {
    /**
     * All four values are read when this runs, not when it is constructed. The day count is
     * truncated with toInt.
     */
    suspend fun invoke(scope: CoroutineScope) {
        repository.setProactive(trialActive.value as Boolean,
            (trialDays.value as Number).toInt(),
            trialExpired.value as Boolean,
            keyCleared.value as Boolean, this.force)
    }
}
