/*
 * Checks that MemoryStore keeps its list in KeyValueStore: each new store over the same context
 * sees earlier appends in order with their source, and an append keeps the stored entries even
 * when one of them lacks its text.
 */
package app.memory

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import app.store.KeyValueStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoryStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun memoriesSurviveANewStoreOverTheSamePreferences() = runBlocking {
        // Each append goes through a fresh store, so only what reached the preferences can be read
        // back.
        MemoryStore(KeyValueStore(context)).appendMemory("我叫小明", "user")
        MemoryStore(KeyValueStore(context)).appendMemory("我喜欢喝茶", "brain")

        val reopened = MemoryStore(KeyValueStore(context))
        assertEquals(listOf("我叫小明", "我喜欢喝茶"), reopened.loadMemories().map { it.text })
        assertEquals("brain", reopened.loadMemories().last().source)
        // The search returns just the memory containing the query, not the other one.
        assertEquals(listOf("我喜欢喝茶"), reopened.searchMemories("喝茶"))
    }

    @Test
    fun anAppendKeepsAStoredListItCannotRead() = runBlocking {
        val kv = KeyValueStore(context)
        // The second stored entry has no text; the readable first one must still be there after
        // the append.
        kv.put("memories_v1", """[{"text":"我叫小明","source":"user"},{"source":"user"}]""")
        MemoryStore(kv).appendMemory("我喜欢喝茶", "brain")
        assertTrue(kv.get("memories_v1")!!.contains("我叫小明"))
    }
}
