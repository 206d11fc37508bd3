/*
 * Runs a signed-in app through agent turns and checks that each plugin tool's results land in
 * AgentState and in the chat reply. SignedInStart.prepare must run before MainActivity launches,
 * because it writes the settings and signs in first. awaitTools must then finish before the first
 * turn, or the routing has no tools to offer. The same state flow is read after every turn, so
 * each assertion sees the search left by the latest turn. offered looks into LlmStub's recorded
 * requests to see which tools the model was given for a message.
 */
package app.assistant

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import app.agent.MusicItem
import app.agent.SearchItem
import app.agent.SearchType
import com.torlano.app.MainActivity
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.LlmStub

/** From the start: the installed plugins' tools, called in agent turns, put their results into AgentState and the chat. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class PluginToolTurnsTest {
    /**
     * The empty rule never launches an activity, since ActivityScenario does that here; the rule
     * is used only for waitUntil.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /** The tools the request for [text] offered the model (SkillRouter's selection). */
    private fun offered(text: String) = LlmStub.requests.last { req ->
        req["messages"]!!.jsonArray.any { it.jsonObject["content"]?.jsonPrimitive?.contentOrNull == text }
    }["tools"]?.jsonArray?.map { it.jsonObject["function"]!!.jsonObject["name"]!!.jsonPrimitive.content }

    @Test
    fun songVideoWeatherAndWebSearchTurnsCallThePluginTools() {
        SignedInStart.prepare()
        ActivityScenario.launch(MainActivity::class.java).use {
            SignedInStart.awaitTools(rule)
            val state = SignedInStart.container.agentController.state

            val song = SignedInStart.turn(rule, "用 music_search 播放 query=晴天")
            // Naming the tool in the text should make the routing offer music_search alone, so a
            // longer list fails here.
            assertEquals(listOf("music_search"), offered("用 music_search 播放 query=晴天"))
            assertEquals(SearchType.MUSIC, state.value.searchType)
            assertEquals("晴天", state.value.searchQuery)
            assertEquals(listOf("晴天"), state.value.searchMusic.filterIsInstance<MusicItem>().map { it.title })
            // The reply is passed as the assertion message, so a failure prints what the chat
            // showed.
            assertTrue(song, song.startsWith("结果：") && song.contains("周杰伦"))

            val video = SignedInStart.turn(rule, "video_search query=猫")
            assertEquals(SearchType.VIDEO, state.value.searchType)
            assertEquals(
                listOf("小奶猫第一次见到狗狗", "猫咪的一天：从早到晚都在睡"),
                state.value.searchVideos.filterIsInstance<SearchItem>().map { it.title },
            )
            assertTrue(video, video.contains("小奶猫第一次见到狗狗"))

            val weather = SignedInStart.turn(rule, "get_weather city=北京 days=2")
            // For weather only the reply text is checked; no AgentState field is asserted.
            assertTrue(weather, weather.startsWith("结果：") && weather.contains("北京当前晴，气温5℃"))

            val web = SignedInStart.turn(rule, "web_search query=协程")
            assertEquals(SearchType.WEB, state.value.searchType)
            assertTrue(
                "https://kotlinlang.org/docs/coroutines-overview.html" in
                    state.value.searchResults.filterIsInstance<SearchItem>().map { it.url },
            )
            assertTrue(web, web.contains("kotlinlang.org"))
            // A chat line gets no tools.
            SignedInStart.turn(rule, "你好")
            // null means the request carried no "tools" key at all, which is not the same as an
            // empty list.
            assertEquals(null, offered("你好"))
        }
    }
}
