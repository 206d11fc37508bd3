/*
 * Checks EmotionCore against a Robolectric-backed KeyValueStore and a config map that the core
 * reads through a lambda returning that same map, so keys put after the core is built still reach
 * it. The tests cover three paths: angry text changing the reply prompt's wording, state written
 * to the store being picked up by a second core over the same store, and the auto-call check
 * depending on the autoCall switch.
 */
package emotion

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.store.KeyValueStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmotionCoreTest {
    private val kv = KeyValueStore(ApplicationProvider.getApplicationContext<Context>())
    private val config = mutableMapOf<String, String>()

    @Test
    fun anAngryTurnRaisesAngerAndChangesTheReplyPrompt() = runBlocking {
        val core = EmotionCore(kv) { config }
        val calm = core.buildReplyPrompt()!!
        assertTrue(calm, calm.contains("自然、平稳，先理解再行动"))
        assertFalse(calm, calm.contains("先接住用户的感受"))

        core.applyTextEmotion("气死我了，烦死了，我很生气", 0L, System.currentTimeMillis())

        val angry = core.buildReplyPrompt()!!
        assertNotEquals(calm, angry)
        assertTrue(angry, angry.contains("语气直接但克制"))
        assertTrue(angry, angry.contains("先接住用户的感受"))
    }

    @Test
    fun theStateSurvivesANewCoreOverTheSameStore() = runBlocking {
        val now = System.currentTimeMillis()
        EmotionCore(kv) { config }.applyTextEmotion("气死我了，我很生气", 0L, now)
        // The test reads this store key directly, so renaming the key inside EmotionCore breaks
        // it.
        val saved = kv.get("emotion_core_state_v1")!!
        assertTrue(saved, saved.contains("anger"))

        val restarted = EmotionCore(kv) { config }
        assertTrue(restarted.buildReplyPrompt()!!.contains("语气直接但克制"))
        assertEquals(0.8f, restarted.replyPacingFactor())
    }

    @Test
    fun autoCallNeedsItsSwitchOn() = runBlocking {
        val core = EmotionCore(kv) { config }
        val now = System.currentTimeMillis()
        // Both times sit 48 hours (172,800,000 ms) before now, so the check at now minus 47 hours
        // sees them only one hour back.
        core.applyTextEmotion("你好", now - 48 * 3_600_000L, now - 48 * 3_600_000L)

        assertFalse(core.shouldAutoCall(now))
        config["autoCall"] = "1"
        assertTrue(core.shouldAutoCall(now))
        assertFalse(core.shouldAutoCall(now - 47 * 3_600_000L))
    }
}
