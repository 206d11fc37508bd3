/*
 * Watches page loads in the voice WebView. When a page finishes, it posts a reload step and, three
 * seconds later, a status probe that gets the same config, phase, volume and shared one-slot
 * caches. A main-frame load error calls the failure callback. The callback is read from its State
 * at that moment, so the newest lambda runs.
 */
package app.voice

import app.assistant.AssistantPhase
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.State

class LiveWebViewClient(
    private val url: String,
    private val onError: State<() -> Unit>,
    private val config: Map<*, *>,
    private val status: AssistantPhase,
    private val volume: Float,
    private val configCache: Array<String?>,
    private val statusCache: Array<String?>,
    private val volumeCache: FloatArray,
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        view.postDelayed(WebViewReloader(view, 1), 500)
        // The probe starts at retryCount 0. Later retries are scheduled by ReadyCheckCallback, not
        // here.
        view.postDelayed(
            WebViewStatusProbe(
                volume = volume,
                retryCount = 0,
                onFailure = onError,
                client = this,
                webView = view,
                config = config,
                status = status,
                volumeCache = volumeCache,
                configCache = configCache,
                statusCache = statusCache,
            ),
            3000,
        )
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        Log.e("WaspLive2D", "resource error ${request.url} : ${error.description}")
        // Failed subresources are only logged. Only a failed main document counts as a page
        // failure.
        if (request.isForMainFrame) onError.value.invoke()
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Returning true cancels navigation to any other URL, so the view stays on the configured
        // page.
        return url != this.url
    }
}
