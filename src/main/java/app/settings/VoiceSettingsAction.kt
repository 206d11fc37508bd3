/*
 * Snapshots four Compose states and the constructor's enabled flag, then hands them to the
 * repository in one setProactive call; the scope argument is not used.
 */
package app.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import app.companion.CompanionManager

class VoiceSettingsAction(
    private val repository: CompanionManager,
    private val enabled: Boolean,
    private val voiceState: MutableState<Boolean>,
    private val speedState: MutableState<Int>,
    private val volumeState: MutableState<Boolean>,
    private val pitchState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val voice = voiceState.value
        val speed = speedState.value
        val volume = volumeState.value
        // The pitch state's value is passed last, after the enabled flag.
        val gyro = pitchState.value
        repository.setProactive(voice, speed, volume, enabled, gyro)
    }
}
