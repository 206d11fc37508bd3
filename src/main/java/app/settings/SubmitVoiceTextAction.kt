package app.settings

import K.d0_2
import app.companion.CompanionManager

internal class SubmitVoiceTextAction(
    private val repository: CompanionManager,
    private val enabled: Boolean,
    private val nameState: d0_2<String>,
    private val textState: d0_2<String>
) {
    suspend fun run() {
        // A blank name falls back to a fixed default; the description is sent as typed, even if
        // empty.
        val name = nameState.value.let { value ->
            if (!value.isBlank()) value else "小蜂"
        }
        val desc = textState.value
        repository.updateProfile(enabled, name, desc)
    }
}
