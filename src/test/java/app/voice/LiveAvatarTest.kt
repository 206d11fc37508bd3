/*
 * Tests the avatar WebView helpers with a WebView that records each script instead of running it.
 * WebViewUpdater takes one-element arrays as caches of the last URL, status, volume and config
 * sent, so a later call with the same caches sends only what changed. ReadyCheckCallback is fed
 * the page's readiness answer. LiveWebViewClient is given main-frame and sub-resource errors. Both
 * report failure through an onError held in a mutable state.
 */
package app.voice

import android.content.Context
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import app.assistant.AssistantPhase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveAvatarTest {
    private class RecordingWebView(context: Context) : WebView(context) {
        val scripts = mutableListOf<String>()
        /**
         * Does not call super, so no script runs and each one is kept in call order.
         */
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            scripts += script
        }
    }

    private val url = "http://127.0.0.1/avatar.html"
    private val view = RecordingWebView(ApplicationProvider.getApplicationContext())

    @Test
    fun jsCallsCarryTheStatusAndTheClampedVolume() {
        // The URL cache already holds the page URL, so no reload script is expected. The volume
        // cache starts at -1, outside 0..1, so any clamped volume differs and is sent.
        val urlCache = arrayOf<String?>(url)
        val statusCache = arrayOfNulls<String>(1)
        val volumeCache = floatArrayOf(-1f)
        val configCache = arrayOfNulls<String>(1)
        val config = mapOf("scale" to 2)
        // 1.7 is clamped to 1.0. The config map is sent as JSON, and each call is guarded by a
        // check that the page's object exists.
        WebViewUpdater(urlCache, url, statusCache, volumeCache, configCache, config, AssistantPhase.Thinking, 1.7f).invoke(view)
        assertEquals(
            listOf(
                "window.WaspLive2D && window.WaspLive2D.configure({\"scale\":2})",
                "window.WaspLive2D && window.WaspLive2D.setStatus('thinking')",
                "window.WaspLive2D && window.WaspLive2D.setVolume(1.0)",
            ),
            view.scripts,
        )
        // Only what changed is sent again.
        view.scripts.clear()
        // Same config, so it is not sent again; -0.4 clamps to 0.0.
        WebViewUpdater(urlCache, url, statusCache, volumeCache, configCache, config, AssistantPhase.Speaking, -0.4f).invoke(view)
        assertEquals(
            listOf(
                "window.WaspLive2D && window.WaspLive2D.setStatus('speaking')",
                "window.WaspLive2D && window.WaspLive2D.setVolume(0.0)",
            ),
            view.scripts,
        )
    }

    @Test
    fun aReadyPageGetsConfigStatusAndVolumeAtOnce() {
        var failed = false
        val client = client { failed = true }
        val statusCache = arrayOfNulls<String>(1)
        val volumeCache = floatArrayOf(-1f)
        // Here the answer is a JSON string wrapping JSON, the form evaluateJavascript gives a
        // string result. A ready page with an empty error gets one combined, unguarded script with
        // config, status and volume.
        ReadyCheckCallback(0.25f, 0, mutableStateOf({ failed = true }), client, view, emptyMap<String, Any>(), AssistantPhase.Listening, volumeCache, arrayOfNulls(1), statusCache)
            .onReceiveValue("\"{\\\"ready\\\":true,\\\"error\\\":\\\"\\\"}\"")
        assertEquals(
            listOf("window.WaspLive2D.configure({});window.WaspLive2D.setStatus('listening');window.WaspLive2D.setVolume(0.25)"),
            view.scripts,
        )
        // The status sent is cached, so a later update with the same phase sends nothing.
        assertEquals("listening", statusCache[0])
        assertFalse(failed)
    }

    @Test
    fun aFailedPageLoadHidesTheAvatar() {
        var failed = false
        val client = client { failed = true }
        // A failed sub-resource load, such as a model file, must not hide the avatar.
        client.onReceivedError(view, request(mainFrame = false), error())
        assertFalse("a sub-resource error is only logged", failed)
        client.onReceivedError(view, request(mainFrame = true), error())
        assertTrue("a main-frame error calls onError, and the screen shows the orb instead", failed)

        // An error the page reports in its readiness answer fails too.
        failed = false
        // This answer is plain unquoted JSON. The non-empty error alone fails the page.
        ReadyCheckCallback(0f, 0, mutableStateOf({ failed = true }), client, view, emptyMap<String, Any>(), AssistantPhase.Idle, floatArrayOf(-1f), arrayOfNulls(1), arrayOfNulls(1))
            .onReceiveValue("{\"ready\":false,\"error\":\"model 404\"}")
        assertTrue(failed)
    }

    /**
     * Idle phase, zero volume and empty caches; only onError matters in these tests.
     */
    private fun client(onError: () -> Unit) = LiveWebViewClient(
        url, mutableStateOf(onError), emptyMap<String, Any>(), AssistantPhase.Idle, 0f, arrayOfNulls(1), arrayOfNulls(1), floatArrayOf(-1f),
    )

    /**
     * The main-frame request is for the page URL itself, the other for a file under it, and
     * isForMainFrame tells them apart.
     */
    private fun request(mainFrame: Boolean, pageUrl: String = url) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(if (mainFrame) pageUrl else "$pageUrl/model.moc3")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    private fun error() = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
    }
}
