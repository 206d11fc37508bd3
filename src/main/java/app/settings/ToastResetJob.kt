package app.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Clears a shown message after two seconds.
 */
class ToastResetJob(
    private val messageState: MutableState<String?>,
) {
    suspend fun invoke() {
        // Returns at once when nothing is shown, so no wait happens.
        if (messageState.value == null) return
        delay(2000L)
        messageState.value = null
    }
}
