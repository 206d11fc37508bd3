/*
 * Tests MemoryBrain on a real KeyValueStore. A remembered fact shows up in buildContext, and a
 * recorded lesson feeds reflectLastFailure and a rule in the context. A lesson whose situation has
 * a space is checked to survive an export and restore.
 */
package app.brain

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.data.chat.ChatSession
import app.memory.BrainRepository
import app.memory.MemoryStore
import app.store.KeyValueStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoryBrainTest {
    private val kv = KeyValueStore(ApplicationProvider.getApplicationContext<Context>())
    private val brainStore = BrainRepository(kv)
    private val brain = MemoryBrain(brainStore, MemoryStore(kv), ChatSession(), {}, null, null)

    @Test
    fun buildContextCarriesARememberedFact() = runBlocking {
        brain.rememberFact("我叫小明，住在杭州")

        val context = brain.buildContext("你还记得我叫什么吗")!!
        assertTrue(context, context.startsWith("【长期记忆】"))
        assertTrue(context, context.contains("我叫小明，住在杭州"))
    }

    @Test
    fun aFailedToolRecordsALessonAndARule() = runBlocking {
        // With no lesson stored, there is nothing to reflect on and the result is null.
        assertNull(brain.reflectLastFailure())

        brain.recordLesson("天气插件查询失败", "城市名为空", "先问清城市再查天气")

        assertEquals("天气插件查询失败", brainStore.loadLessons().single().situation)
        assertTrue(brain.reflectLastFailure()!!.contains("先问清城市再查天气"))
        // The query contains the lesson's situation text, and that is what brings its fix in as a
        // 【自我规则】 line.
        assertTrue(brain.buildContext("又是天气插件查询失败，怎么办")!!.contains("【自我规则】先问清城市再查天气"))
    }

    @Test
    fun backupRestoresALessonWhoseSceneHasASpace() = runBlocking {
        brain.recordLesson("voice search 失败", "网络超时", "重试一次")
        val backup = brain.exportBackup()
        // Deleting the key clears the lessons, so the restore is the only place the lesson can
        // come from.
        kv.remove("brain_lessons_v1")

        brain.restoreBackup(backup)

        assertEquals("voice search 失败", brainStore.loadLessons().single().situation)
    }
}
