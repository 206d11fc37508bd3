/*
 * Checks that uninstalling a plugin removes its installed state, its config and its extracted
 * files, while the plugin stays registered. The registry and the asset store are separate objects,
 * and the test uninstalls from each in turn.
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

class PluginUninstallTest {
    private val root: File = Files.createTempDirectory("plugins").toFile()

    @Test
    fun uninstallRemovesThePluginsFilesAndState() {
        val store = PluginAssetStore(root)
        val registry = PluginRegistry()
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            listOf("index.html" to "<p>天气</p>", "js/app.js" to "run()").forEach { (n, t) ->
                z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry()
            }
        }
        // Registering makes the plugin known; install and putConfig add the state the uninstall
        // must later remove.
        registry.register(PluginEntry(SkillManifest(id = "weather", name = "天气", description = "查天气", category = "工具")))
        registry.install("weather")
        registry.putConfig("weather", mapOf("city" to "杭州"))
        // On success the result holds the plugin's folder path, and getOrThrow fails the test
        // otherwise. The million-byte cap leaves room for this small package.
        val dir = File(store.installPlugin("weather", out.toByteArray(), "index.html", 1_000_000).getOrThrow())
        // A nested entry shows that subfolders from the zip are created on disk.
        assertTrue(File(dir, "js/app.js").isFile)

        // What an uninstall does with the registry (audioPlayer) and the asset store (speechProcessor)
        registry.uninstall("weather")
        // It returns true here, where the plugin's files were present.
        assertTrue(store.uninstall("weather"))

        assertFalse(dir.exists())
        assertNull(store.resolveAsset("weather", "index.html"))
        assertFalse(registry.installed.containsKey("weather"))
        assertNull(registry.configs["weather"])
        // The manifest is still listed after the uninstall; only installed state and config go.
        assertEquals(listOf("weather"), registry.plugins.map { it.manifest.id })
    }
}
