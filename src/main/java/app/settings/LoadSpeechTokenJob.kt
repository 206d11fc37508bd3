package app.settings

import app.companion.CompanionManager
import app.companion.Skin

private class LoadSpeechTokenJob(
    private val repository: CompanionManager,
    private val tokenHolder: Skin,
    private val onResult: (String) -> Unit
) : suspend () -> Unit {

    override suspend fun invoke() {
        val tk = tokenHolder.id
        // The string returned by switchSkin is reported unchanged.
        val loaded = repository.switchSkin(tk)
        onResult(loaded)
    }
}
