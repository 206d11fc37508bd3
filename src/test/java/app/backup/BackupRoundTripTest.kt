/*
 * Makes a backup round trip: it exports the brain to a docx, deletes the stored memories and
 * lessons, reads the text back and restores it. The memory and the lesson are then checked to be
 * back. MemoryBrain is built on an empty ChatSession, a no-op callback and two nulls.
 */
package app.backup

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.data.chat.ChatSession
import app.brain.MemoryBrain
import app.memory.BrainRepository
import app.memory.MemoryStore
import app.store.KeyValueStore
import docs.buildDocx
import docs.readTextFromUri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupRoundTripTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val kv = KeyValueStore(context)
    private val brainStore = BrainRepository(kv)
    private val memories = MemoryStore(kv)
    private val brain = MemoryBrain(brainStore, memories, ChatSession(), {}, null, null)

    @Test
    fun anExportedDocxRestoresTheLessonsAndFacts() = runBlocking {
        memories.appendMemory("我叫小明，住在杭州", "chat")
        brainStore.addLesson("天气插件查询失败", "城市名为空", "先问清城市再查天气")
        // What ExportBackupAction writes to the picked document
        val docx = File(context.cacheDir, "backup.docx")
        docx.writeBytes(buildDocx("Lumen超级大脑备份", brain.exportBackup()))
        // Deleting both keys empties the stores, so the assertions can only pass through
        // restoreBackup.
        kv.remove("memories_v1")
        kv.remove("brain_lessons_v1")

        // What ReadBackupAction hands to restoreBackup
        val text = readTextFromUri(context, Uri.fromFile(docx).toString())
        brain.restoreBackup(text)

        assertTrue(memories.loadMemories().any { it.text == "我叫小明，住在杭州" })
        // single() also shows that the restore did not add the lesson twice.
        val lesson = brainStore.loadLessons().single()
        assertEquals("天气插件查询失败", lesson.situation)
        assertEquals("先问清城市再查天气", lesson.fix)
    }
}
