/*
 * Checks that a reply on the Main screen goes through TtsStub one sentence at a time, and that
 * every clip reaches MediaPlayer in order with the expected bytes. ShadowMediaPlayer calls the
 * media info provider for each source, and the provider copies the single tts file in the cache
 * into clips. The test then compares each clip with espeak-ng output for the same text, so it
 * relies on TtsStub producing exactly that audio.
 */
package app.audio

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import app.voice.MainScreenHarness
import com.torlano.app.MainActivity
import com.torlano.app.WaspApplication
import java.time.Duration
import java.util.Collections
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.TtsStub

/** From the start: the agent's reply on the Main screen is spoken through the TTS stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
@OptIn(ExperimentalTestApi::class)
class MainScreenSpeechTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** The clips the player was handed, in order (read from the file it plays). */
    private val clips: MutableList<ByteArray> = Collections.synchronizedList(ArrayList())

    /**
     * Reads all of stdout before waitFor, so a full pipe cannot block the process, and throws
     * stderr away. espeak-ng must be on the PATH.
     */
    private fun espeak(text: String): ByteArray =
        ProcessBuilder("espeak-ng", "--stdout", "-v", "cmn", text).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            .let { p -> p.inputStream.readBytes().also { p.waitFor() } }

    @Test
    fun theReplyIsSynthesisedAndHandedToThePlayerSentenceBySentenceInOrder() {
        val store = MainScreenHarness.prepare()
        store.set("voice_api_key", "tts-key")
        ShadowMediaPlayer.setMediaInfoProvider {
            // single() fails if more than one tts file exists at once, so each clip file has to be
            // gone before the next one plays.
            MainScreenHarness.app.cacheDir.listFiles { f -> f.name.startsWith("tts") }!!.single().let { clips += it.readBytes() }
            // Duration 5 ms and no preparation delay, so each clip finishes almost at once.
            ShadowMediaPlayer.MediaInfo(5, 0)
        }
        val container = (MainScreenHarness.app as WaspApplication).container
        ActivityScenario.launch(MainActivity::class.java).use {
            MainScreenHarness.awaitListening(rule)
            // Taking a snapshot of the count leaves out any text spoken before this turn.
            val before = TtsStub.texts.size
            MainScreenHarness.say("第一句在这里。第二句跟着！第三句最后")
            rule.waitUntil(30_000) {
                // Each poll moves the main looper on by 20 ms, so playback completions, and with
                // them the next clips, can run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                clips.size >= 3 && !container.speechController.isSpeaking
            }
            val spoken = TtsStub.texts.drop(before)
            // The reply wraps the input as 你说的是「…」。, so the opening quote joins the first sentence
            // and the closing 」。 joins the last one, which has no stop of its own.
            assertEquals(listOf("你说的是「第一句在这里。", "第二句跟着！", "第三句最后」。"), spoken)
            assertEquals(spoken.size, clips.size)
            spoken.forEachIndexed { i, text -> assertArrayEquals(espeak(text), clips[i]) }
        }
    }
}
