package app.settings

import androidx.compose.runtime.MutableState
import app.member.MemberRepository
import app.member.MemberState
import app.plugin.PluginManager

/**
 * Reloads the configs, then publishes the member card (synced from the platform account while
 * logged in) and the login state.
 */
class CardDataLoader(
    private val cardState: MutableState<MemberState?>,
    private val balanceState: MutableState<Boolean>,
    private val viewModel: PluginManager,
    private val repository: MemberRepository,
) {
    /**
     * Configs are reloaded before the member read and engine lookup. The card is published before
     * the login state.
     */
    suspend fun invoke() {
        viewModel.loadConfigs()
        val member = repository.fetchMember(viewModel)
        cardState.value = member
        val engine = viewModel.memoryEngine
        balanceState.value = engine.isLoggedIn()
    }
}
