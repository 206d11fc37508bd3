/*
 * Moves the shell between screens as an agent search or work call starts and ends. autoNavigate
 * detects the start and jumps to the big screen, and on a later run it returns home and clears the
 * search state. Its three MutableState flags carry memory between runs, so it must be called
 * repeatedly with the same state objects.
 */
package app.startup

import app.agent.AgentState
import app.agent.SearchType
import app.chat.MultiStepFunction
import app.plugin.PluginManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import kotlinx.coroutines.flow.update

private suspend fun autoNavigate(
    currentRoute: String,
    navController: NavController,
    xiaozhi: PluginManager,
    settingsState: State<AgentState>,
    wasRunning: MutableState<Boolean>,
    dismissed: MutableState<Boolean>,
    launchedFromMic: MutableState<Boolean>,
) {
    val isRunning = settingsState.value.searchActive || settingsState.value.workActive
    // Edge detection: true only on a run that sees activity after a run that saw none. wasRunning
    // is updated right away, so later runs during the same activity see false.
    val justStarted = isRunning && !wasRunning.value
    wasRunning.value = isRunning
    if (justStarted) {
        // Return home automatically only after a web search that is not a work call
        dismissed.value = !(settingsState.value.workActive || settingsState.value.searchType != SearchType.WEB)
        if (currentRoute != ScreenRoute.BigScreen.route) {
            navController.navigate(ScreenRoute.BigScreen.route) { MultiStepFunction(3, ScreenRoute.BigScreen)(this) }
        }
        return
    }
    // There is nothing to undo unless a start set dismissed, the agent is no longer busy, and the
    // mic did not launch it.
    if (!dismissed.value || settingsState.value.busy || launchedFromMic.value) return
    // Response finished and not launched by mic: go home after a short pause and reset the search
    kotlinx.coroutines.delay(1500)
    // currentRoute is the value captured before the delay. If the coroutine is cancelled during
    // the delay, neither the navigation nor the reset runs.
    if (currentRoute == ScreenRoute.BigScreen.route) {
        navController.navigate(ScreenRoute.Home.route) { MultiStepFunction(3, ScreenRoute.Home)(this) }
    }
    xiaozhi.agentController.state.update {
        it.copy(
            searchQuery = null,
            searchType = SearchType.WEB,
            searchResults = emptyList(),
            searchImages = emptyList(),
            searchVideos = emptyList(),
            searchMusic = emptyList(),
            searchActive = false,
        )
    }
    // Cleared so the return home and reset happen once per search.
    dismissed.value = false
}

/** The shell's host of [autoNavigate]: run again whenever the agent's state or the route changes. */
class AutoNavigateCoroutine(
    val currentRoute: String,
    val navController: NavController,
    val services: PluginManager,
    val agentState: State<AgentState>,
    val wasRunning: MutableState<Boolean>,
    val dismissed: MutableState<Boolean>,
    val launchedFromMic: MutableState<Boolean>,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(p1: kotlinx.coroutines.CoroutineScope) =
        autoNavigate(currentRoute, navController, services, agentState, wasRunning, dismissed, launchedFromMic)
}
