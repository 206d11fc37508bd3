/*
 * Passes the current key text to deleteSkin on the service and forwards its string result to
 * onResult.
 */
package app.settings

class ApiKeyLoader(
    private val service: app.companion.CompanionManager,
    private val onResult: (String) -> Unit,
    private val keyState: androidx.compose.runtime.MutableState<String>,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) { val result = service.deleteSkin(keyState.value); onResult(result) }
}
