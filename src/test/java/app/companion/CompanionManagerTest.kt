/*
 * Exercises CompanionManager over a KeyValueStore and two temporary folders, one for roles and one
 * for skins. Each case calls loadSettings before anything else. A restart is simulated by building
 * a second manager over the same store and folders and loading again. The cases cover adding,
 * switching and deleting skins, keeping an edited profile, and importing role zips, including one
 * with an entry whose path climbs out of its folder and one with no manifest.
 */
package app.companion

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.store.KeyValueStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompanionManagerTest {
    private val kv = KeyValueStore(ApplicationProvider.getApplicationContext<Context>())
    private val root: File = Files.createTempDirectory("companion").toFile()
    private val rolesDir = File(root, "roles")
    private val skinsDir = File(root, "skins")

    /**
     * Every manager shares kv, rolesDir and skinsDir, so a new one sees what an earlier one
     * stored.
     */
    private fun manager() = CompanionManager(kv, rolesDir, skinsDir)

    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        // Builds an in-memory zip whose entries keep their names exactly as given, including names
        // with ../ segments.
        ZipOutputStream(out).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() } }
        return out.toByteArray()
    }

    @Test
    fun addsSwitchesAndDeletesSkinsFromAFirstRun() = runBlocking {
        val cm = manager()
        cm.loadSettings()
        // On a first run no skin is active, shown as an empty id.
        assertEquals("", cm.activeSkin.value)

        cm.addSkin("机甲1", byteArrayOf(1, 2, 3))
        // The short sleep makes the second skin's add happen at a later millisecond than the
        // first's.
        Thread.sleep(2)
        cm.addSkin("机甲2", byteArrayOf(4, 5))
        val (first, second) = cm.skins.value
        // The skin added last becomes the active one.
        assertEquals(second.id, cm.activeSkin.value)
        assertTrue(cm.skinFile(second.id)!!.readBytes().contentEquals(byteArrayOf(4, 5)))

        cm.switchSkin(first.id)
        assertEquals(first.id, cm.activeSkin.value)

        cm.deleteSkin(first.id)
        assertEquals(listOf(second), cm.skins.value)
        // Deleting a skin that is not active leaves the active one unchanged and removes the
        // deleted skin's file.
        assertEquals(second.id, cm.activeSkin.value)
        assertEquals(null, cm.skinFile(first.id))

        val reloaded = manager().apply { loadSettings() }
        assertEquals(listOf(second), reloaded.skins.value)
        assertEquals(second.id, reloaded.activeSkin.value)
        // After these skin changes, a fresh load reports the style as energy.
        assertEquals("energy", reloaded.style.value)
    }

    @Test
    fun anEditedProfileOutlivesARestart() = runBlocking {
        // The profile edit is saved, and a second manager must load the same name and persona
        // back.
        manager().apply { loadSettings() }.updateProfile(true, "阿福", "你是阿福。")
        assertEquals(CompanionProfile("阿福", "你是阿福。"), manager().apply { loadSettings() }.profile.value)
    }

    @Test
    fun importsARoleZipAndKeepsItsImagesInsideTheRoleFolder() = runBlocking {
        val cm = manager()
        cm.loadSettings()
        val manifest = """{"name":"阿狸","persona":"你是阿狸，一只温柔的狐狸。","theme":"#FF8800"}""".toByteArray()

        // The ../../escape.png entry checks that import never writes a file outside the role's
        // folder.
        val msg = cm.importRole(zip("manifest.json" to manifest, "img/face.png" to byteArrayOf(9), "../../escape.png" to byteArrayOf(7)))

        assertEquals("已导入角色「阿狸」", msg)
        val role = cm.roles.value.last()
        assertEquals(role.id, cm.activeRoleId.value)
        assertEquals(CompanionProfile("阿狸", "你是阿狸，一只温柔的狐狸。"), cm.profile.value)
        // Entries are unpacked under the role id's assets folder, keeping their inner paths.
        assertTrue(File(rolesDir, "${role.id}/assets/img/face.png").exists())
        assertFalse(File(rolesDir, "escape.png").exists())
        // Neither the roles folder nor the temporary root may gain the escaping file.
        assertFalse(File(root, "escape.png").exists())
    }

    @Test
    fun refusesAZipWithoutManifest() = runBlocking {
        val cm = manager()
        cm.loadSettings()
        assertTrue(cm.importRole(zip("a.png" to byteArrayOf(1))).startsWith("角色包无效"))
        // After the refused import the role list still holds only the one role a fresh manager
        // starts with.
        assertEquals(1, cm.roles.value.size)
    }
}
