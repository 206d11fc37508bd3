package app.login

import K.MutableState2
import kotlinx.coroutines.delay

private suspend fun CooldownTimer(readyState: MutableState2<Boolean>) {
    // Sets ready once after 900 ms and never resets it.
    delay(900L)
    readyState.value = true
}
