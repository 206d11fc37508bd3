/*
 * Activates a role by id through the service, reports the returned string, then copies the role's
 * name and persona into two form states.
 */
package app.settings

class LoadVisionConfig(
    private val service: app.companion.CompanionManager,
    private val config: app.companion.Role,
    private val onLoaded: (String) -> Unit,
    private val firstState: androidx.compose.runtime.MutableState<String>,
    private val secondState: androidx.compose.runtime.MutableState<String>,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        val result = service.activateRole(config.id)
        onLoaded(result)
        // The states are set only after activateRole returns; if it throws, they keep their old
        // values.
        firstState.value = config.name
        secondState.value = config.persona
    }
}
