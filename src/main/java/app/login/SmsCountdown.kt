package app.login

import K.MutableState2
import app.onboarding.AgeSection
import kotlinx.coroutines.delay

/**
 * Runs one tick per call: waits a second and decrements, doing nothing at zero.
 */
private suspend fun SmsCountdown(secondsLeftState: MutableState2<Int>) {
    if (AgeSection.getIntValue(secondsLeftState) > 0) {
        delay(1000)
        secondsLeftState.value = AgeSection.getIntValue(secondsLeftState) - 1
    }
}
