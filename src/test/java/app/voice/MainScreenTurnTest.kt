/*
 * Runs whole voice turns on the launched main screen. MainScreenHarness stores the app state and
 * feeds both the microphone and the speech server. The app's recogniser turns what is said into a
 * question, and the LLM server's answer is read back from the chat store and from the requests
 * that server logged. Each test waits until the screen listens before speaking. Each also counts
 * requests from a snapshot taken just before, so requests already in the log don't affect the
 * counts.
 */
package app.voice

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import app.assistant.AssistantPhase
import app.data.chat.ChatRole
import app.plugin.PluginManager
import com.torlano.app.MainActivity
import com.torlano.app.WaspApplication
import java.time.LocalDate
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.LlmStub

/** From the start: a question on the Main screen becomes a turn with the LLM stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
@OptIn(ExperimentalTestApi::class)
class MainScreenTurnTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * A getter, so it always reads the container of the current application.
     */
    private val container: PluginManager get() = (MainScreenHarness.app as WaspApplication).container

    @Test
    fun aQuestionGetsTheStreamedAnswerAndTheStateReturnsToIdle() {
        MainScreenHarness.prepare()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Something said before listening starts could be dropped by the session reset, so
            // this wait comes first.
            MainScreenHarness.awaitListening(rule)
            val before = LlmStub.requests.size
            MainScreenHarness.say("今天天气怎么样")
            // Waits for an assistant message that has finished streaming and has content.
            rule.waitUntil(20_000) { container.chat.store.messages.value.any { it.role == ChatRole.ASSISTANT && !it.streaming && it.content.isNotEmpty() } }
            val messages = container.chat.store.messages.value
            // Exactly the question and an answer echoing it: the question was sent once and
            // nothing else was added.
            assertEquals(listOf("今天天气怎么样", "你说的是「今天天气怎么样」。"), messages.map { it.content })
            assertEquals(before + 1, LlmStub.requests.size)
            assertEquals("true", LlmStub.requests.last()["stream"]!!.jsonPrimitive.content)
            // After the answer the controller must drop busy and leave the thinking phase within
            // ten seconds.
            rule.waitUntil(10_000) { !container.controller.state.value.busy && container.controller.state.value.orbStatus != AssistantPhase.Thinking }
        }
    }

    @Test
    fun aQuestionNamingTheTimeToolGetsItsResult() {
        MainScreenHarness.prepare()
        ActivityScenario.launch(MainActivity::class.java).use {
            MainScreenHarness.awaitListening(rule)
            val before = LlmStub.requests.size
            MainScreenHarness.say("用 get_current_time 看看现在几点")
            rule.waitUntil(20_000) { container.chat.store.messages.value.any { it.content.startsWith("结果：") && !it.streaming } }
            // The stand-in asked for the tool; its result went back in the second request.
            assertEquals(before + 2, LlmStub.requests.size)
            // The last message of the second request is the tool result. Its content must hold
            // today's date in ISO form, as LocalDate.toString gives it.
            val result = LlmStub.requests.last()["messages"]!!.jsonArray.last().jsonObject
            assertEquals("tool", result["role"]!!.jsonPrimitive.content)
            assertTrue(result["content"]!!.jsonPrimitive.content.contains(LocalDate.now().toString()))
            val reply = container.chat.store.messages.value.last()
            assertEquals(ChatRole.ASSISTANT, reply.role)
            // The reply's text is the failure message, so a mismatch shows what was answered.
            assertTrue(reply.content, reply.content.contains(LocalDate.now().toString()))
        }
    }

    @Test
    fun withoutTheTrialStateTheScreenRefusesToListen() {
        // Skips saveTrial, so the store holds no trial.
        MainScreenHarness.prepare(trial = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waits for any toast to appear, then checks that it is the trial prompt.
            rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("请先到「我的-设置-试用与授权」开启试用", ShadowToast.getTextOfLatestToast())
            MainScreenHarness.say("今天天气怎么样")
            // Moves the compose clock on five seconds so a delayed listening start would have
            // happened. The mic must still be off and the chat empty.
            rule.mainClock.advanceTimeBy(5_000)
            rule.waitForIdle()
            assertFalse(container.micActive.value)
            assertTrue(container.chat.store.messages.value.isEmpty())
        }
    }
}
