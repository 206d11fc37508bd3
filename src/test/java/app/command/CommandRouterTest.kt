/*
 * Calls CommandRouter.execute directly, one command per case, and parses the returned JSON string
 * into an object with an ok flag and a result, error or files field. Most cases build a fresh
 * router whose only live collaborators are the context and a ReminderCenter, so state between
 * calls survives only on disk or in system services; the notes case depends on exactly that. The
 * memory and brain cases pass their stores in through lambdas. Robolectric shadows stand in for
 * the alarm manager, location manager and content resolver, so each side effect can be read back.
 */
package app.command

import android.app.AlarmManager
import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import reminder.ReminderCenter

@RunWith(RobolectricTestRunner::class)
class CommandRouterTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Every call builds a new router; apart from the context and the ReminderCenter, its arguments
     * are null or a lambda returning null.
     */
    private fun router() = CommandRouter(context, null, null, { null }, ReminderCenter(context), null, null, null)

    private fun run(cmd: String, vararg args: Pair<String, String>): JSONObject =
        JSONObject(runBlocking { router().execute(cmd, linkedMapOf(*args)) })

    @Test
    fun notesAddListDeletePersistAcrossRouters() {
        assertTrue(run("notes.add", "text" to "买牛奶").getBoolean("ok"))
        assertTrue(run("notes.add", "text" to "交电费").getBoolean("ok"))
        // Notes are listed in the order they were added, each followed by a full-width semicolon,
        // so two notes give two separators.
        assertEquals("买牛奶；交电费；", run("notes.list").getString("result"))
        // notes.del with no argument removes the note added last, leaving only the first.
        run("notes.del")
        // a new router (as after a restart) reads files/notes/notes.json
        assertEquals("买牛奶；", run("notes.list").getString("result"))
    }

    @Test
    fun reminderSetSchedulesAnAlarmAndIsListed() {
        val before = System.currentTimeMillis()
        val set = run("reminder.set", "text" to "喝水", "minutes" to "5")
        assertTrue(set.toString(), set.getBoolean("ok"))
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // The trigger must fall 300_000 ms (5 minutes) after a moment between the start and this
        // check: for a start at time t, it lies in [t+300000, now+300000].
        assertTrue(alarm.triggerAtTime in before + 300_000..System.currentTimeMillis() + 300_000)
        // Only the end of the listing is checked: it must be the reminder's text.
        assertTrue(run("reminder.list").getString("result").endsWith("喝水"))
    }

    @Test
    fun makeDocxWritesAWordDocumentToDownloads() {
        // Robolectric's media provider gives the first download id 1; its bytes are caught here.
        val out = ByteArrayOutputStream()
        // The stream must be registered before the command runs, so the resolver's writes to
        // downloads/1 land in out.
        shadowOf(context.contentResolver)
            .registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), out)

        val res = run("wps.office", "action" to "make_docx", "title" to "周报", "content" to "本周完成 & 下周计划")
        assertTrue(res.toString(), res.getBoolean("ok"))
        val file = res.getJSONArray("files").getJSONObject(0)
        assertEquals("周报.docx", file.getString("name"))
        // The returned uri is the MediaStore Downloads row the document was written to.
        assertEquals("content://media/external/downloads/1", file.getString("uri"))

        // A .docx is a zip archive; each entry is read whole into a string keyed by its path.
        val parts = HashMap<String, String>()
        ZipInputStream(ByteArrayInputStream(out.toByteArray())).use { zip ->
            while (true) {
                val e = zip.nextEntry ?: break
                parts[e.name] = String(zip.readBytes())
            }
        }
        // The OOXML package parts, [Content_Types].xml and the root relationships, must both be
        // present.
        assertTrue(parts.keys.containsAll(listOf("[Content_Types].xml", "_rels/.rels")))
        val doc = parts.getValue("word/document.xml")
        // The title appears as element text, and the ampersand in the content is escaped as &amp;,
        // so user text cannot break the XML.
        assertTrue(doc.contains(">周报<") && doc.contains("本周完成 &amp; 下周计划"))
    }

    @Test
    fun locationGetReportsTheLastFix() {
        // Fine location is granted first so the router can read the simulated fix.
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply { latitude = 31.2304; longitude = 121.4737 }
        shadowOf(context.getSystemService(android.location.LocationManager::class.java)).simulateLocation(fix)
        // The host's Geocoder knows no address here: the coordinates stand in for it.
        assertEquals("当前位置：31.23040,121.47370（纬度 31.23040，经度 121.47370，来源 GPS）", run("location.get").getString("result"))
    }

    @Test
    fun memoryRememberKeepsTheFactInTheStore() {
        val store = app.memory.MemoryStore(app.store.KeyValueStore(context))
        // Only the memory-store lambda is supplied, and it returns this store, so the store read
        // below is the one the command wrote to.
        val router = CommandRouter(context, null, null, { null }, null, null, { store }, null)
        val res = JSONObject(runBlocking { router.execute("memory.remember", linkedMapOf("text" to "我的生日是五月一日")) })
        assertEquals("已记住：我的生日是五月一日", res.getString("result"))
        assertEquals(listOf("我的生日是五月一日"), runBlocking { store.loadMemories() }.map { it.text })
    }

    @Test
    fun brainLearnsALessonAndRecallsItsRule() {
        val container = (context as com.torlano.app.WaspApplication).container
        // The brain commands get the container's behavior tracker as their memory store, plus its
        // current brain client.
        val router = CommandRouter(context, null, null, { null }, null, null, { container.behaviorTracker }, { container.brainClient.value })
        fun brain(cmd: String, vararg a: Pair<String, String>) = JSONObject(runBlocking { router.execute(cmd, linkedMapOf(*a)) })
        val learnt = brain("brain.learn", "situation" to "查天气失败", "cause" to "没说城市", "fix" to "先问用户在哪个城市")
        // A learnt lesson is reported as an evolved rule with action=plugin.
        assertEquals("已记录教训并自进化规则（action=plugin）", learnt.getString("result"))
        // A topic that contains the lesson's situation text is enough to recall its fix, which is
        // returned under the rule header.
        assertEquals("【自我规则】先问用户在哪个城市", brain("brain.recall_rules", "topic" to "查天气失败了怎么办").getString("result"))
    }
}
