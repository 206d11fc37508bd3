package app.settings

class FetchVisionApiKey(
    private val service: app.companion.CompanionManager,
    private val config: app.companion.Role,
    private val onFetched: (String) -> Unit,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {

    /**
     * The role id goes to deleteRole, and the returned string is forwarded unchanged to onFetched.
     */
    override suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) { val result = service.deleteRole(config.id); onFetched(result) }
}
