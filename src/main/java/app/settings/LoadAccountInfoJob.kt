package app.settings

import androidx.compose.runtime.MutableState
import app.companion.CompanionManager

suspend fun LoadAccountInfoJob(
    loginRepository: CompanionManager,
    nameState: MutableState<Any?>,
    emailState: MutableState<Any?>,
) {
    // A failed load still shows whatever profile is cached
    runCatching { loginRepository.loadSettings() }
    // Both fields are read after the load attempt, whether it succeeded or not.
    nameState.value = loginRepository.profile.value.name
    emailState.value = loginRepository.profile.value.persona
}
