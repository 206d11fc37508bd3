/*
 * Counts the countdown state down by one second per call, so callers must invoke it again for each
 * tick.
 */
package app.login

import androidx.compose.runtime.MutableState
import app.onboarding.AgeSection
import kotlinx.coroutines.delay

internal suspend fun SmsCountdown(secondsLeftState: MutableState<Int>) {
    // At zero or below it returns at once, without delaying.
    if (AgeSection.getIntValue(secondsLeftState) > 0) {
        delay(1000)
        secondsLeftState.value = AgeSection.getIntValue(secondsLeftState) - 1
    }
}
