/*
 * Handles the result of the page's readiness script. When the result reports ready, it pushes
 * config, status key and clamped volume to window.WaspLive2D in one script. It then stores them in
 * the shared caches, so WebViewUpdater does not resend unchanged values. Otherwise it either fails
 * at once or posts another probe with a higher retryCount.
 */
package app.voice

import app.assistant.AssistantPhase
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.runtime.State
import org.json.JSONObject

class ReadyCheckCallback(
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
) : ValueCallback<String> {
    override fun onReceiveValue(result: String?) {
        Log.d("WaspLive2D", "ready check=$result")
        val check = result?.runCatching {
            // evaluateJavascript returns JSON. If the script returned a string, the value arrives
            // quoted, so it is unwrapped through a wrapper object before the inner JSON is parsed.
            // Any parse failure gives null, which counts as not ready.
            JSONObject(if (startsWith("\"")) JSONObject("""{"v":$this}""").getString("v") else this)
        }?.getOrNull()
        if (check?.optBoolean("ready", false) == true) {
            val configJson = JSONObject(config).toString()
            val statusKey = when (status) {
                // This mapping must match the one in WebViewUpdater. Otherwise the cached keys
                // differ and the status is sent again.
                AssistantPhase.Idle, AssistantPhase.Unavailable, AssistantPhase.Error -> "idle"
                AssistantPhase.Calibrating, AssistantPhase.Listening, AssistantPhase.Recognizing -> "listening"
                AssistantPhase.Thinking -> "thinking"
                AssistantPhase.Speaking, AssistantPhase.Responding, AssistantPhase.Notifying -> "speaking"
            }
            val volumeValue = volume.coerceIn(0f, 1f)
            webView.evaluateJavascript(
                "window.WaspLive2D.configure($configJson);window.WaspLive2D.setStatus('$statusKey');window.WaspLive2D.setVolume($volumeValue)",
                null,
            )
            // The caches are written only after a successful push. This keeps them in step with
            // what the page has received.
            configCache[0] = configJson
            statusCache[0] = statusKey
            volumeCache[0] = volumeValue
        } else {
            val error = check?.optString("error").orEmpty()
            // A reported error fails at once. Without one, the probe retries, then fails.
            if (error.isNotBlank()) {
                onFailure.value.invoke()
            } else if (retryCount < 3) {
                webView.postDelayed(
                    WebViewStatusProbe(
                        volume = volume,
                        retryCount = retryCount + 1,
                        onFailure = onFailure,
                        client = client,
                        webView = webView,
                        config = config,
                        status = status,
                        volumeCache = volumeCache,
                        configCache = configCache,
                        statusCache = statusCache,
                    ),
                    if (retryCount == 0) 3000L else 4000L,
                )
            } else {
                onFailure.value.invoke()
            }
        }
    }
}
