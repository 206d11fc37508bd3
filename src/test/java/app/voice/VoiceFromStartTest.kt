package app.voice

import android.content.Context
import android.content.pm.ServiceInfo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import app.data.chat.ChatRole
import app.store.KeyValueStore
import app.voice.FromStart.app
import app.voice.FromStart.container
import app.voice.FromStart.userTurns
import com.torlano.app.MainActivity
import com.torlano.app.platform.android.MicKeepAliveService
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import stubs.AsrStub
import stubs.LlmStub
import stubs.TtsStub

/**
 * Speech in, from the start: MainActivity after onboarding with a started trial; the microphone
 * (Robolectric's AudioRecord) plays espeak-ng speech or tones, the ASR stand-in transcribes with
 * pocketsphinx, and the LLM stand-in answers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class VoiceFromStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val engine get() = container.recognizer.value

    /** Words pocketsphinx hears the same way each time from espeak-ng ("what is ..."). */
    private val PHRASE = "what is the weather today"

    @Before fun setUp() {
        FromStart.prepare()
    }

    @After fun tearDown() = FromStart.shutDown()

    /** Lets the screen's timed steps run (virtual time) until [done]. */
    private fun advanceUntil(done: () -> Boolean) {
        repeat(40) {
            if (done()) return
            rule.mainClock.advanceTimeBy(500)
            Thread.sleep(100)
        }
        assertTrue("timed out", done())
    }

    /** Lets the screen's start-up timers (boot task, watchdog, auto-listen loop) run out. */
    private fun settle() = repeat(8) {
        rule.mainClock.advanceTimeBy(500)
        Thread.sleep(50)
    }

    /** The words of the transcripts from index [from] on: what a turn made of them may use. */
    private fun heardWords(from: Int) = AsrStub.transcripts.drop(from).flatMap { it.split(" ") }.toSet()

    /**
     * Plays [pcm] and waits until the ASR stand-in has transcribed it; returns the transcript. (A
     * blank one is a tone an earlier test left in flight.)
     */
    private fun hear(pcm: ByteArray): String {
        val heard = AsrStub.transcripts.size
        // Polled in real time: the screen's clock (which the recogniser's 8 s cut reads) stands
        // still meanwhile. Said again (up to three times) when nothing was made of it.
        for (attempt in 1..3) {
            Mic.play(pcm)
            val deadline = System.nanoTime() + 8_000_000_000L
            while (AsrStub.transcripts.drop(heard).none { it.isNotBlank() } && System.nanoTime() < deadline) Thread.sleep(50)
            AsrStub.transcripts.drop(heard).lastOrNull { it.isNotBlank() }?.let { return it }
        }
        throw AssertionError("nothing heard")
    }

    /**
     * Waits for the LLM stand-in to be asked and its answer to stand in the chat, letting the
     * screen's clock run meanwhile (the transcript is sent after a pause, longer for words that
     * look unfinished).
     */
    private fun awaitAnsweredTurn(asked: Int) {
        fun answered() = LlmStub.requests.size > asked &&
            container.chat.store.messages.value.lastOrNull()?.let { it.role == ChatRole.ASSISTANT && it.content.isNotBlank() && !it.streaming } == true
        val deadline = System.nanoTime() + 20_000_000_000L
        while (!answered() && System.nanoTime() < deadline) {
            rule.mainClock.advanceTimeBy(200)
            Thread.sleep(50)
        }
        assertTrue("no answered turn", answered())
    }

    @Test
    fun autoListenTurnsSpeechIntoAnAnsweredTurn() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The boot task turns auto listening on: the recogniser records.
            advanceUntil { engine.isRecording }
            settle()
            val asked = LlmStub.requests.size
            val heard = AsrStub.transcripts.size
            hear(Mic.speech(PHRASE))
            awaitAnsweredTurn(asked)
            val turn = userTurns().last()
            assertTrue(turn, turn.isNotBlank() && heardWords(heard).containsAll(turn.split(" ")))

            // Listening runs with the microphone keep-alive service in the foreground.
            val started = shadowOf(app).nextStartedService
            assertEquals(MicKeepAliveService::class.java.name, started.component?.className)
            val service = Robolectric.buildService(MicKeepAliveService::class.java, started).create().startCommand(0, 1).get()
            assertNotNull(shadowOf(service).lastForegroundNotification)
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.foregroundServiceType)
        }
    }

    @Test
    fun holdToTalkTurnsSpeechIntoAnAnsweredTurn() {
        ActivityScenario.launch(MainActivity::class.java).use {
            advanceUntil { engine.isRecording }
            // Auto voice off: nothing records until the button is held.
            rule.onNode(isToggleable()).performClick()
            advanceUntil { !engine.isRecording }
            val button = rule.onNodeWithContentDescription("语音：按住说话，松开回答")
            button.performTouchInput { down(center) }
            advanceUntil { engine.isRecording }
            settle()
            val asked = LlmStub.requests.size
            val heard = AsrStub.transcripts.size
            hear(Mic.speech(PHRASE))
            rule.waitUntil(10_000) { engine.partialText.value.isNotBlank() }
            rule.waitForIdle()
            assertEquals("held: nothing is sent yet", asked, LlmStub.requests.size)
            button.performTouchInput { up() }
            awaitAnsweredTurn(asked)
            val turn = userTurns().last()
            assertTrue(turn, turn.isNotBlank() && heardWords(heard).containsAll(turn.split(" ")))
            assertFalse(engine.isRecording)
        }
    }

    @Test
    fun inStandbyOnlyTheWakeWordStartsATurn() {
        app.getSharedPreferences("torlano_boot", Context.MODE_PRIVATE).edit().putBoolean("boot_wake_mode", true).commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            advanceUntil { engine.isRecording }
            // Auto voice off with wake mode on: standby listens for the wake word.
            rule.onNode(isToggleable()).performClick()
            advanceUntil { engine.isRecording && !container.micActive.value }
            settle()
            val speech = Mic.speech(PHRASE)
            val asked = LlmStub.requests.size
            val text = hear(speech)
            rule.mainClock.advanceTimeBy(3000)
            Thread.sleep(300)
            rule.waitForIdle()
            assertEquals("no wake word: ignored", asked, LlmStub.requests.size)

            // The same words with the wake word set to their first word: it wakes, and the rest is the turn.
            val word = text.split(" ").first()
            container.agentName.value = word
            rule.waitForIdle()
            // pocketsphinx may hear the same words a little differently: say them again until
            // the wake word is heard (an utterance without it stays ignored).
            var again = hear(speech)
            repeat(2) { if (findWakeWord(again, word) == null) again = hear(speech) }
            awaitAnsweredTurn(asked)
            assertEquals(again.replace(word, "").trim(), userTurns().last())
        }
    }

    @Test
    fun bargeInCalibratesOnTheRoomThenALoudBurstInterrupts() {
        ActivityScenario.launch(MainActivity::class.java).use {
            advanceUntil { engine.isRecording }
            settle()
            ShadowLog.clear()
            // Full duplex: the level frames are watched while listening. 1.5 s of a steady level
            // calibrates the reference; a burst far above it interrupts.
            Mic.play(Mic.tone(1500, 0.1f) + Mic.tone(400, 0.5f))
            container.asrPrefs.value = true
            rule.waitUntil(10_000) { ShadowLog.getLogsForTag("TorlaNo").any { it.msg.startsWith("COUGH-BURST") } }
            val logs = ShadowLog.getLogsForTag("TorlaNo").map { it.msg }
            val armed = logs.first { it.startsWith("GAIN armed") }
            assertTrue(armed, armed.substringAfter("ref=").toFloat() > 0.05f)
            assertTrue("the steady level never fired", logs.none { it.startsWith("GAIN-BARGE") })
            assertTrue(logs.indexOf(armed) < logs.indexOfFirst { it.startsWith("COUGH-BURST") })
            // The interrupt ends the turn: nothing is busy.
            rule.waitUntil(5_000) { !container.controller.state.value.busy }

            // Speech over a streamed reply starts a new turn: the old reply stops where it was cut
            // (its stream is held, then goes on), and the new reply reaches speech whole.
            KeyValueStore(app).put("voice_api_key", "tts-key")
            FromStart.LlmGate.hold(midway = true)
            container.scope.launch { container.controller.sendInput("你好") }
            FromStart.LlmGate.release()
            rule.waitUntil(10_000) { container.chat.store.messages.value.lastOrNull()?.content == "好的，" }
            val cut = container.chat.store.messages.value.last().id
            val (asked, spoken) = LlmStub.requests.size to TtsStub.texts.size
            hear(Mic.speech(PHRASE))
            awaitAnsweredTurn(asked)
            val reply = container.chat.store.messages.value.last().content
            rule.waitUntil(10_000) { TtsStub.texts.drop(spoken).joinToString("") == reply }
            FromStart.LlmGate.release()
            Thread.sleep(500)
            assertEquals("好的，", container.chat.store.messages.value.first { it.id == cut }.content)
        }
    }
}
