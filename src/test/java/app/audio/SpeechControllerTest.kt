/*
 * Runs SpeechController against TtsSseServer and RecordingPlayer. Since the server's audio is the
 * request text's UTF-8 bytes, server.texts and player.clips can be compared as plain strings. The
 * mute lambda reads the muted field on every call, so a test can switch muting between speak
 * calls. awaitClips polls by idling the main looper, and close stops the server after each test.
 */
package app.audio

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.chat.TtsSseServer
import app.chat.TtsStreamClient
import app.config.PluginRepository
import app.store.KeyValueStore
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpeechControllerTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val store = KeyValueStore(context).apply { set("voice_api_key", "tts-key") }
    private val server = TtsSseServer()

    /** Takes each clip at once and finishes it, keeping the order it was handed over in. */
    private class RecordingPlayer(context: android.content.Context) : AudioPlayer(context) {
        val clips: MutableList<String> = Collections.synchronizedList(ArrayList())
        // Calling onDone right away tells the controller each clip is finished at once, so the
        // next one can be handed over without waiting.
        override fun queuePlay(audio: ByteArray, onDone: () -> Unit) {
            clips += audio.decodeToString()
            onDone()
        }
    }

    private val player = RecordingPlayer(context)
    private var muted = false
    private val speech = SpeechController(TtsStreamClient(server.httpClient()), PluginRepository(store), player) { muted }

    @After
    fun close() = server.close()

    /**
     * Returns quietly at the deadline, so the assertions that follow report any clips still
     * missing.
     */
    private fun awaitClips(n: Int, ms: Long = 10_000) {
        val end = System.currentTimeMillis() + ms
        while (player.clips.size < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun replyIsSplitSynthesisedAndPlayedInOrder() = runBlocking {
        val first = "第一句话说的是天气。".repeat(120) // 1200 chars
        val second = "第二部分讲的是音乐！".repeat(100) // 1000 chars
        speech.speak("**$first**$second")
        speech.speak("最后一句。")
        awaitClips(3)
        // Markdown is dropped, the 2200 chars split after the last stop within 1900, and the
        // clips reach the player in the order the text was given.
        val cut = (first + second).substring(0, 1900).indexOfLast { it == '。' || it == '！' } + 1
        val expected = listOf((first + second).substring(0, cut), (first + second).substring(cut), "最后一句。")
        assertEquals(expected, server.texts)
        assertEquals(expected, player.clips)
    }

    @Test
    fun mutedTtsOffOrBlankKeyIsSkipped() = runBlocking {
        muted = true
        speech.speak("静音时不说。")
        // The pause gives the worker time to drop the muted text before muting is turned off
        // again.
        Thread.sleep(500) // the worker drops what arrives while muted
        muted = false
        store.putBoolean("tts_enabled", false)
        speech.speak("关闭时不说。")
        store.putBoolean("tts_enabled", true)
        // A key of only a space counts as blank.
        store.set("voice_api_key", " ")
        speech.speak("没有密钥不说。")
        store.set("voice_api_key", "tts-key")
        speech.speak("现在说。")
        awaitClips(1)
        // The extra wait and idle give any skipped text the chance to show up, so the single-item
        // lists prove it was really dropped.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("现在说。"), server.texts)
        assertEquals(listOf("现在说。"), player.clips)
        assertTrue(!speech.isSpeaking)
    }

    @Test
    fun aStopDropsTheSentenceStillBeingSynthesised() = runBlocking {
        val answer = java.util.concurrent.CountDownLatch(1)
        // While hold is set, the server records the text and then blocks before answering, so stop
        // comes in the middle of synthesis.
        server.hold = answer
        speech.speak("旧回答的下一句。")
        while (server.texts.isEmpty()) Thread.sleep(20) // its synthesis is under way
        speech.stop()
        // hold is cleared before the latch opens, so the next request is not blocked.
        server.hold = null
        answer.countDown()
        speech.speak("新回答。")
        awaitClips(1)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("新回答。"), player.clips)
    }
}
