package app.voice

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.api.TrialInfo
import app.config.PluginRepository
import app.data.chat.ChatRole
import app.plugin.PluginManager
import app.store.KeyValueStore
import com.torlano.app.MainActivity
import com.torlano.app.WaspApplication
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AsrStub
import stubs.LlmStub
import stubs.StubServers

/** Speech in, from the start: the app after onboarding, with the trial started, the LLM and ASR stand-ins set. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class VoiceFromStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val container: PluginManager get() = (app as WaspApplication).container

    @Before fun setUp() {
        StubServers.start()
        Mic.install()
        Thread.setDefaultUncaughtExceptionHandler { t, e -> println("UNCAUGHT in ${t.name}: $e"); e.printStackTrace(System.out) }
        val store = KeyValueStore(app)
        store.putBoolean("onboarding_done", true)
        store.put("provider", "deepseek")
        store.put("api_key", "sk-local")
        store.put("api_key_deepseek", "sk-local")
        store.put("base_url", StubServers.localBaseUrl + "/v1")
        store.put("asr_endpoint", StubServers.localBaseUrl)
        PluginRepository(store).saveTrial(TrialInfo("trial-token", System.currentTimeMillis() + 86_400_000L, emptyMap()))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun userTurns() = LlmStub.requests.map { req ->
        req["messages"]!!.jsonArray.last { it.jsonObject["role"]?.jsonPrimitive?.contentOrNull == "user" }
            .jsonObject["content"]?.jsonPrimitive?.contentOrNull.orEmpty()
    }

    @Test
    fun autoListenTurnsSpeechIntoAnAnsweredTurn() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val t0 = System.currentTimeMillis()
            repeat(10) { i -> rule.mainClock.advanceTimeBy(1000); Thread.sleep(500); println("t=$i callStore=${container.callStore.value} mic=${container.micActive.value} rec=${container.recognizer.value.isRecording}") }
            rule.waitUntil(20_000) { container.recognizer.value.isRecording }
            println("recording after ${System.currentTimeMillis() - t0} ms")
            val heard = AsrStub.transcripts.size
            val asked = LlmStub.requests.size
            Mic.say("what time is it")
            repeat(6) { i -> Thread.sleep(500); println("t=$i level=${container.recognizer.value.level.value} err=${container.recognizer.value.errorFlow.value} part=${container.recognizer.value.partialText.value}") }
            rule.waitUntil(20_000) { AsrStub.transcripts.size > heard }
            val text = AsrStub.transcripts.last()
            println("heard '$text' after ${System.currentTimeMillis() - t0} ms")
            rule.waitUntil(20_000) { LlmStub.requests.size > asked }
            println("asked after ${System.currentTimeMillis() - t0} ms: ${userTurns()}")
            rule.waitUntil(20_000) { container.chat.store.messages.value.any { it.role == ChatRole.ASSISTANT && it.content.isNotBlank() } }
            val messages = container.chat.store.messages.value
            println(messages.map { it.role.toString() + ":" + it.content })
            assertTrue(userTurns().last().isNotBlank())
        }
    }
}
