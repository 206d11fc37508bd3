package app.viewmodel

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import app.agent.AgentController
import app.agent.AgentState
import app.agent.MusicItem
import app.agent.WorkFile
import app.assistant.HotspotItem
import app.hotspot.ui.TrendingLoader
import app.plugin.PluginManager
import app.voice.checkTrial
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * What the big screen reads and does: the agent's state (search results, work output), the hot
 * list, searches started from it, music playback and the work output's files.
 */
class AgentViewModel(private val services: PluginManager) : ViewModel() {
    val agentState: StateFlow<AgentState> get() = services.agentController.state

    val nowPlaying: StateFlow<String> get() = services.musicPlayer.nowPlaying
    val progress: StateFlow<Long> get() = services.musicPlayer.progress
    val playing: StateFlow<Boolean> get() = services.musicPlayer.playing
    val duration: StateFlow<Long> get() = services.musicPlayer.duration
    val loading: StateFlow<Boolean> get() = services.musicPlayer.loading

    /** The hot list of the default category, with the loader's capability check and built-in fallback. */
    suspend fun fetchHotspots(): List<HotspotItem> {
        val items = mutableStateOf(emptyList<HotspotItem>())
        TrendingLoader(mutableStateOf(false), services, mutableStateOf(false), mutableIntStateOf(0), items).load()
        return items.value
    }

    /** Hands [query] to the agent, which searches the web for it; behind the voice screen's trial check, as its turns are. */
    suspend fun search(query: String) {
        if (!checkTrial(services, services.context)) return
        AgentController.sendText(services.agentController, query)
    }

    internal fun play(item: MusicItem) {
        services.musicPlayer.play(item)
    }

    /** Empties the work output (清屏). */
    fun clearWork() {
        services.agentController.state.update {
            it.copy(workTitle = "", workContent = "", workFiles = emptyList())
        }
    }

    /** Packs the work output into office documents (打包文件); they are listed under FILES. */
    suspend fun packWorkFiles() {
        val state = agentState.value
        if (state.workContent.isBlank()) return
        val reply = withContext(Dispatchers.IO) {
            services.commandRouter.execute(
                "wps.office",
                linkedMapOf("action" to "make_all", "title" to state.workTitle, "content" to state.workContent)
            )
        }
        val files = runCatching { JSONObject(reply).optJSONArray("files") }.getOrNull() ?: return
        val list = (0 until files.length()).map { i ->
            val f = files.getJSONObject(i)
            WorkFile(f.optString("format"), f.optString("name"), f.optString("uri"), f.optLong("size"))
        }
        services.agentController.state.update { it.copy(workFiles = list) }
    }
}
