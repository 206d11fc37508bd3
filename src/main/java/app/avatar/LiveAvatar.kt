package app.avatar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import app.assistant.AssistantPhase
import app.voice.WebViewFactory
import app.voice.WebViewUpdater

/**
 * The Live2D companion: the page at [model] in a WebView, driven through window.WaspLive2D
 * (configure with [params], setStatus from [status], setVolume from [level]). The page's readiness
 * is checked after each load, with up to three retries; a failed main-frame load or an error the
 * page reports calls [onError], and the caller then hides the avatar.
 */
@Composable
fun LiveAvatar(
    model: String,
    status: AssistantPhase,
    level: Float,
    params: Map<*, *>,
    onError: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shared between the view's factory, its clients and the updater, so each script call is sent
    // only when its value changes.
    val currentUrl = remember { arrayOfNulls<String>(1) }
    val configCache = remember { arrayOfNulls<String>(1) }
    val statusCache = remember { arrayOfNulls<String>(1) }
    val volumeCache = remember { floatArrayOf(-1f) }
    val onFailure = rememberUpdatedState(onError)
    AndroidView(
        factory = WebViewFactory(model, currentUrl, onFailure, params, status, level, configCache, statusCache, volumeCache),
        modifier = modifier,
        update = WebViewUpdater(currentUrl, model, statusCache, volumeCache, configCache, params, status, level),
    )
}
