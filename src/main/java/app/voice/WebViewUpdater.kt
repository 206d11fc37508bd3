/*
 * Syncs an existing WebView with the current URL, config, phase and volume. It sends only what
 * differs from the last value stored in the shared one-slot caches. A URL change resets all caches
 * and loads the page, so every value is sent again. Each call is guarded by window.WaspLive2D, so
 * a call made while the page is still loading does nothing in the page.
 */
package app.voice

import app.assistant.AssistantPhase
import android.webkit.WebView
import org.json.JSONObject
import kotlin.math.abs

class WebViewUpdater(
    private val urlCache: Array<String?>,
    private val url: String,
    private val statusCache: Array<String?>,
    private val volumeCache: FloatArray,
    private val configCache: Array<String?>,
    private val config: Map<*, *>,
    private val status: AssistantPhase,
    private val volume: Float,
) : (WebView) -> Unit {
    override fun invoke(view: WebView) {
        if (urlCache[0] != url) {
            urlCache[0] = url
            statusCache[0] = null
            // -1 lies outside the clamped range, so the next volume check always sends.
            volumeCache[0] = -1f
            configCache[0] = null
            view.clearCache(true)
            view.loadUrl(url)
        }
        // Config changes are detected by comparing the serialised JSON strings.
        val configJson = JSONObject(config).toString()
        if (configCache[0] != configJson) {
            configCache[0] = configJson
            view.evaluateJavascript("window.WaspLive2D && window.WaspLive2D.configure($configJson)", null)
        }
        val statusKey = when (status) {
            AssistantPhase.Idle, AssistantPhase.Unavailable, AssistantPhase.Error -> "idle"
            AssistantPhase.Calibrating, AssistantPhase.Listening, AssistantPhase.Recognizing -> "listening"
            AssistantPhase.Thinking -> "thinking"
            AssistantPhase.Speaking, AssistantPhase.Responding, AssistantPhase.Notifying -> "speaking"
        }
        if (statusCache[0] != statusKey) {
            statusCache[0] = statusKey
            view.evaluateJavascript("window.WaspLive2D && window.WaspLive2D.setStatus('$statusKey')", null)
        }
        val volumeValue = volume.coerceIn(0f, 1f)
        // Small changes are skipped. With 0.50 cached, 0.505 differs by 0.005 and is not sent,
        // while 0.52 is sent.
        if (volumeCache[0] < 0f || abs(volumeCache[0] - volumeValue) >= 0.01f) {
            volumeCache[0] = volumeValue
            view.evaluateJavascript("window.WaspLive2D && window.WaspLive2D.setVolume(${volumeValue.coerceIn(0f, 1f)})", null)
        }
    }
}
