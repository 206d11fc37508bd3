/*
 * Suspends for 900 milliseconds, then sets the given ready flag to true.
 */
package app.login

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun CooldownTimer(readyState: MutableState<Boolean>) {
    delay(900L)
    readyState.value = true
}
