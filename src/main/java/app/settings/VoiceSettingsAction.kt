package app.settings

import K.Z0_2
import app.companion.CompanionManager

internal class VoiceSettingsAction(
    private val repository: CompanionManager,
    private val enabled: Boolean,
    private val voiceState: Z0_2<Boolean>,
    private val speedState: Z0_2<Int>,
    private val volumeState: Z0_2<Boolean>,
    private val pitchState: Z0_2<Boolean>
) {
    suspend fun run() {
        val voice = voiceState.value
        val speed = speedState.value
        val volume = volumeState.value
        val gyro = pitchState.value
        // Each value is read once when run starts; enabled, fixed at construction, goes fourth in
        // the call.
        repository.setProactive(voice, speed, volume, enabled, gyro)
    }
}
