package app.brain

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import app.data.chat.ChatRole
import app.plugin.PluginManager
import app.voice.MainScreenHarness
import com.torlano.app.MainActivity
import com.torlano.app.WaspApplication
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.LlmStub
import stubs.TtsStub

/**
 * From the start: with the plugins installed (trial state written, as a successful start
 * stores it), the Main screen's turns carry memory and emotion context to the LLM stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
@OptIn(ExperimentalTestApi::class)
class MainScreenBrainTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val container: PluginManager get() = (MainScreenHarness.app as WaspApplication).container

    /** The system prompt of the request that carried the user's [text] (the agent's before-hooks joined). */
    private fun systemPromptOf(text: String): String =
        LlmStub.requests.last { r -> r["messages"]!!.jsonArray.any { it.jsonObject["content"]?.jsonPrimitive?.contentOrNull == text } }["messages"]!!
            .jsonArray.map { it.jsonObject }
            .firstOrNull { it["role"]!!.jsonPrimitive.content == "system" }?.get("content")?.jsonPrimitive?.contentOrNull.orEmpty()

    /** Says [text] on the Main screen and waits until its reply has ended. */
    private fun turn(text: String) {
        val replies = container.chat.store.messages.value.count { it.role == ChatRole.ASSISTANT }
        MainScreenHarness.say(text)
        rule.waitUntil(20_000) {
            val msgs = container.chat.store.messages.value
            msgs.count { it.role == ChatRole.ASSISTANT } > replies && !msgs.last().streaming && !container.controller.state.value.busy
        }
    }

    private fun launch(plugins: List<String>, block: () -> Unit) {
        val store = MainScreenHarness.prepare()
        store.set("voice_api_key", "tts-key")
        runBlocking { assertEquals(plugins.toSet(), container.getPlugins(plugins).toSet()) }
        ActivityScenario.launch(MainActivity::class.java).use {
            MainScreenHarness.awaitListening(rule)
            block()
        }
    }

    @Test
    fun aFactSaidInOneTurnIsInTheNextTurnsRequestAndAProactiveLineIsSpoken() {
        launch(listOf("memory", "brain-evolver", "emotion-core")) {
            turn("我叫小明。我准备明天去爬山")
            // The brain's heartbeat after the turn asks the LLM for a proactive line (the stand-in
            // answers the brain's own request), and the voice speaks it.
            rule.waitUntil(15_000) { TtsStub.texts.any { it.startsWith("你说的是「用户刚说：「我叫小明。我准备明天去爬山」") } }
            assertEquals(1, LlmStub.requests.count { it.toString().contains("我的主动提议") })
            turn("你还记得我叫什么吗")
            val prompt = systemPromptOf("你还记得我叫什么吗")
            assertTrue(prompt, prompt.contains("【长期记忆】用户曾告诉过你：我叫小明"))
        }
    }

    @Test
    fun anAngryTurnRaisesTheEmotionStateAndChangesTheReplyPrompt() {
        launch(listOf("memory", "emotion-core")) {
            turn("今天天气怎么样")
            val calm = systemPromptOf("今天天气怎么样")
            turn("气死我了，烦死了，我讨厌这样")
            val angry = systemPromptOf("气死我了，烦死了，我讨厌这样")
            assertTrue(calm, calm.contains("【情感大脑】"))
            assertTrue(angry, angry.contains("【情感大脑】"))
            assertFalse(calm == angry)
        }
    }

    @Test
    fun withoutTheEmotionCorePluginNothingIsScored() {
        launch(listOf("memory", "brain-evolver")) {
            turn("气死我了，烦死了，我讨厌这样")
            val prompt = systemPromptOf("气死我了，烦死了，我讨厌这样")
            assertFalse(prompt, prompt.contains("【情感大脑】"))
            assertNull(container.sessionStore.get("emotion_core_state_v1"))
        }
    }
}
