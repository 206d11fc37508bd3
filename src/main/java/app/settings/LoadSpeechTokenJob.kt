/*
 * Switches the companion to the skin held by tokenHolder, using its id, and passes the string that
 * switchSkin returns to onResult.
 */
package app.settings

import app.companion.CompanionManager
import app.companion.Skin

class LoadSpeechTokenJob(
    private val repository: CompanionManager,
    private val tokenHolder: Skin,
    private val onResult: (String) -> Unit
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {

    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        val tk = tokenHolder.id
        val loaded = repository.switchSkin(tk)
        onResult(loaded)
    }
}
