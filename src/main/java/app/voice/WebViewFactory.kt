/*
 * Creates a transparent, JavaScript-enabled WebView with caching off and file access on. It
 * attaches a LiveWebViewClient that starts readiness probing after each page load. Given a
 * non-blank URL, it loads that URL and records it in currentUrl. It then posts a reloader step 1.2
 * s later.
 */
package app.voice

import app.assistant.AssistantPhase
import android.content.Context
import android.graphics.Color
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.runtime.State

class WebViewFactory(
    private val url: String,
    private val currentUrl: Array<String?>,
    private val onFailure: State<() -> Unit>,
    private val config: Map<*, *>,
    private val status: AssistantPhase,
    private val volume: Float,
    private val configCache: Array<String?>,
    private val statusCache: Array<String?>,
    private val volumeCache: FloatArray,
) : (Context) -> WebView {
    override fun invoke(context: Context): WebView = WebView(context).apply {
        setBackgroundColor(Color.TRANSPARENT)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Lets the page start audio without a user tap.
        settings.mediaPlaybackRequiresUserGesture = false
        // Page resources are fetched fresh instead of from the HTTP cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.allowFileAccess = true
        // A page opened from a file URL can read other file URLs through script.
        settings.allowFileAccessFromFileURLs = true
        settings.allowContentAccess = false
        webChromeClient = VoiceChromeClient()
        webViewClient = LiveWebViewClient(
            url = this@WebViewFactory.url,
            onError = onFailure,
            config = config,
            status = status,
            volume = volume,
            configCache = configCache,
            statusCache = statusCache,
            volumeCache = volumeCache,
        )
        // With a blank URL the view stays empty and currentUrl keeps its old value.
        if (!this@WebViewFactory.url.isBlank()) {
            loadUrl(this@WebViewFactory.url)
            // Recording the URL here means a later updater that shares this array as urlCache does
            // not load it again.
            currentUrl[0] = this@WebViewFactory.url
            postDelayed(WebViewReloader(this, 0), 1200)
        }
    }
}
