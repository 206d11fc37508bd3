/*
 * Speaks a proactive message after a one-second delay and logs the result. Half a second later it
 * resets the turn, unless the model registry reports busy.
 */
package app.plugin

import kotlinx.coroutines.delay

class ProactiveVoiceSpeaker(private val message: String,
    private val appServices: PluginManager
) {
    suspend fun speak() {
        val text = message
        android.util.Log.d("TorlaNo", "PROACTIVE voice speak start: $text")
        val result = runCatching {
            delay(1000)
            appServices.motionController.speak(text)
        }
        android.util.Log.d("TorlaNo", "PROACTIVE voice speak done: ${result.isSuccess.let { if (it) "OK" else "ERR ${result.exceptionOrNull()?.message ?: ""}" }}")
        // Errors here, including cancellation during the delay, are swallowed, so speak itself
        // never throws.
        runCatching {
            delay(500L)
            if (!appServices.modelRegistry.state.value.busy) {
                appServices.modelRegistry.resetTurn()
            }
        }
    }
}
