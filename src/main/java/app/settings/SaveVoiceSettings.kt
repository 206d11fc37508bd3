/*
 * Creates a role from the key and model texts through saveRole, using a fixed colour string and an
 * empty last argument, and forwards the result to onResult.
 */
package app.settings

class SaveVoiceSettings(
    private val service: app.companion.CompanionManager,
    private val onResult: (String) -> Unit,
    private val keyState: androidx.compose.runtime.MutableState<String>,
    private val modelState: androidx.compose.runtime.MutableState<String>,
    private val listState: androidx.compose.runtime.MutableState<List<String>>,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {

    /**
     * Unlike the vision save, the texts are passed untrimmed.
     */
    override suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) { val result = service.saveRole(keyState.value, modelState.value, "#FFC400", ""); onResult(result); listState.value }
}
