package update

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update check against a manifest served on 127.0.0.1 by the test. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var manifest = ""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/update") { ex ->
            val body = manifest.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val checker = UpdateChecker(app) { "http://127.0.0.1:${server.address.port}/api/update" }
    private val installed = app.packageManager.getPackageInfo(app.packageName, 0).versionName!!

    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @After
    fun stop() = server.stop(0)

    private fun manifestFor(version: String) =
        """{"version":"$version","releaseNotes":"修复若干问题","downloadUrl":"http://127.0.0.1/app-$version.apk","fileSizeBytes":123456}"""

    @Test
    fun aNewerVersionPostsTheNotificationWithItsExtras() = runBlocking {
        manifest = manifestFor("99.0.0")
        val info = checker.checkForUpdate()!!
        assertEquals("99.0.0", info.version)

        val posted = shadowOf(notifications).allNotifications
        assertEquals(1, posted.size)
        val intent = shadowOf(posted[0].contentIntent).savedIntent
        assertEquals(UpdateConfirmReceiver.ACTION_CONFIRM_UPDATE, intent.action)
        assertEquals("99.0.0", intent.getStringExtra("version"))
        assertEquals("http://127.0.0.1/app-99.0.0.apk", intent.getStringExtra("downloadUrl"))
        assertEquals("修复若干问题", intent.getStringExtra("releaseNotes"))
        assertEquals(123456L, intent.getLongExtra("fileSizeBytes", 0))
    }

    @Test
    fun theInstalledVersionPostsNothing() = runBlocking {
        manifest = manifestFor(installed)
        assertNull(checker.checkForUpdate())
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun aBrokenManifestIsIgnored() = runBlocking {
        manifest = """{"version": 99, "downloadUrl": """
        assertNull(checker.checkForUpdate())
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }
}
