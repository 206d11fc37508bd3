/*
 * Tests PluginAssetStore against a new temporary folder for each test instance. It covers
 * installing an in-memory zip, reading its files back, refusing paths that leave a plugin's
 * folder, and refusing a package over its byte cap.
 */
package app.skill

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PluginAssetStoreTest {
    private val root: File = Files.createTempDirectory("plugins").toFile()
    private val store = PluginAssetStore(root)

    /**
     * Builds a zip in memory with one entry per name-text pair, in the given order. Names go in
     * exactly as written, so a test can include a path containing `..`.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() } }
        return out.toByteArray()
    }

    @Test
    fun installsResolvesAndUninstalls() {
        assertTrue(store.installPlugin("weather", zip("index.html" to "<p>hi</p>"), "index.html", 1_000).isSuccess)
        assertEquals("<p>hi</p>", store.resolveAsset("weather", "index.html")!!.readText())
        // A path that climbs out through `..` resolves to null, even though it first passes back
        // through the plugin's own folder.
        assertNull(store.resolveAsset("weather", "../weather/../../etc/passwd"))
        store.uninstall("weather")
        assertFalse(store.hasAsset("weather", "index.html"))
    }

    @Test
    fun refusesPathOutsideItsFolderAndKeepsTheOldInstall() {
        store.installPlugin("music", zip("index.html" to "v1"), "index.html", 1_000)
        // The second package also holds a valid index.html, but its one escaping entry fails the
        // whole install. Nothing is written outside the root, and v1 stays in place.
        val bad = store.installPlugin("music", zip("index.html" to "v2", "../evil.txt" to "x"), "index.html", 1_000)
        assertTrue(bad.isFailure)
        assertFalse(File(root, "evil.txt").exists())
        assertEquals("v1", store.resolveAsset("music", "index.html")!!.readText())
    }

    @Test
    fun refusesAPackageOverItsByteCap() {
        // The last argument is the cap: 100 bytes here, against a package whose index.html alone
        // holds 200 bytes.
        assertTrue(store.installPlugin("big", zip("index.html" to "x".repeat(200)), "index.html", 100).isFailure)
    }
}
