package update

import android.Manifest
import android.app.Application
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.plugin.LazyDependencyFactory
import com.torlano.app.MainActivity
import com.torlano.app.WaspApplication
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PlatformStub
import stubs.StubServers

/** The update check against a manifest served on 127.0.0.1 by the test. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var manifest = ""
    /**
     * Port 0 lets the system pick a free port, which the checker's URL reads back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The handler reads manifest on every request, so each test only has to set it before
        // checking.
        createContext("/api/update") { ex ->
            val body = manifest.toByteArray()
            // The length sent is the UTF-8 byte count, which is larger than the character count
            // for the Chinese release notes.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val checker = UpdateChecker(app) { "http://127.0.0.1:${server.address.port}/api/update" }
    private val installed = app.packageManager.getPackageInfo(app.packageName, 0).versionName!!

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * JUnit builds a new instance for every test, and with it a new started server, so each one is
     * stopped here.
     */
    @After
    fun stop() = server.stop(0)

    private fun manifestFor(version: String) =
        """{"version":"$version","releaseNotes":"修复若干问题","downloadUrl":"http://127.0.0.1/app-$version.apk","fileSizeBytes":123456}"""

    /**
     * A fresh install's MainActivity asks for the notification permission; granted, the check as the
     * app's start runs it: the container's manifest URL (the platform stand-in), then the confirm.
     */
    @Test
    fun aNewerVersionFromThePlatformPostsTheNotificationAndItsConfirmStartsTheDownload() = runBlocking {
        StubServers.start()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single()) }
        }
        grant()
        // The extras checked below are the values PlatformStub builds from this version: its
        // notes, its download URL and a fixed size of 1024.
        PlatformStub.updateVersion = "99.0.0"
        val container = (app as WaspApplication).container
        val info = UpdateChecker(app) { LazyDependencyFactory(container, 0)() as String? }.checkForUpdate()!!
        assertEquals("99.0.0", info.version)

        val posted = shadowOf(notifications).allNotifications
        assertEquals(1, posted.size)
        val intent = shadowOf(posted[0].contentIntent).savedIntent
        assertEquals(UpdateConfirmReceiver.ACTION_CONFIRM_UPDATE, intent.action)
        assertEquals("99.0.0", intent.getStringExtra("version"))
        assertEquals("https://acme.example/download/app-99.0.0.apk", intent.getStringExtra("downloadUrl"))
        assertEquals("版本 99.0.0", intent.getStringExtra("releaseNotes"))
        assertEquals(1024L, intent.getLongExtra("fileSizeBytes", 0))

        // Sending the intent acts as the user's tap, and idling the main looper lets what it
        // triggers run before the download requests are counted.
        posted[0].contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        // PlatformStub is a JVM-wide object, so the version is reset to null, which it serves as a
        // 404.
        PlatformStub.updateVersion = null
    }

    @Test
    fun theInstalledVersionPostsNothing() = runBlocking {
        grant()
        manifest = manifestFor(installed)
        assertNull(checker.checkForUpdate())
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun aBrokenManifestIsIgnored() = runBlocking {
        grant()
        manifest = """{"version": 99, "downloadUrl": """
        assertNull(checker.checkForUpdate())
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }
}
