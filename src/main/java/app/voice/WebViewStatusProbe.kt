package app.voice

import android.webkit.WebView
import androidx.compose.runtime.State
import app.assistant.AssistantPhase

/**
 * Runnable that queries the page once and hands the answer, together with all captured state, to a
 * new [ReadyCheckCallback].
 */
class WebViewStatusProbe(
    private val volume: Float,
    private val retryCount: Int,
    private val onFailure: State<() -> Unit>,
    private val client: LiveWebViewClient,
    private val webView: WebView,
    private val config: Map<*, *>,
    private val status: AssistantPhase,
    private val volumeCache: FloatArray,
    private val configCache: Array<String?>,
    private val statusCache: Array<String?>,
) : Runnable {
    /**
     * The script returns an empty string when window.WaspLive2D is absent, and JSON with ready,
     * error, webgl, canvasCount and info otherwise. evaluateJavascript must be called on the
     * WebView's UI thread.
     */
    override fun run() {
        // Reads the Live2D page status as JSON and hands it to the callback.
        webView.evaluateJavascript(
            "(function(){return window.WaspLive2D?JSON.stringify({ready:!!window.WaspLive2D.ready,error:window.WaspLive2D.error||'',webgl:(function(){try{return !!(document.createElement('canvas').getContext('webgl')||document.createElement('canvas').getContext('experimental-webgl'))}catch(e){return false}})(),canvasCount:document.getElementsByTagName('canvas').length,info:window.WaspLive2D.info||null}):''})()",
            ReadyCheckCallback(volume, retryCount, onFailure, client, webView, config, status, volumeCache, configCache, statusCache),
        )
    }
}
