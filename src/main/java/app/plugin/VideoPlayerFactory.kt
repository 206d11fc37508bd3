/*
 * Acts as a Context-to-view factory. It creates a VideoPlayerView, stores it in viewRef, sets fit
 * mode and a minimum size, and installs a skip-source action. That action is built from the scope,
 * the source list, the counter and the two states. Finally the factory starts loading url with
 * headers.
 */
package app.plugin

import android.content.Context
import app.audio.VideoPlayerView
import app.hotspot.ui.LaunchActionLambda
import app.state.Callback
import app.state.MutableState2
import kotlinx.coroutines.CoroutineScope

class VideoPlayerFactory(
    private val viewRef: MutableState2<VideoPlayerView?>,
    private val url: String,
    private val headers: Map<String, String>,
    private val mode: Int,
    private val skipSource: CoroutineScope,
    private val sources: List<String>,
    private val counter: Callback,
    private val state: MutableState2<Int>,
    private val playerState: MutableState2<Boolean?>,
) : (Context) -> VideoPlayerView {

    override fun invoke(ctx: Context): VideoPlayerView {
        val view = VideoPlayerView(ctx)
        // The view is stored before load is called, so viewRef already holds it by the time
        // loading begins.
        viewRef.value = view
        view.setFitMode(true)
        view.setMinWidth(640)
        view.setMinHeight(360)
        view.setOnSkipSource(
            LaunchActionLambda(skipSource, sources, counter, state, playerState)
        )
        // mode 仅在尚未跳过任何源时生效
        val loadMode = if (counter.current() == 0) mode else 0
        view.load(url, headers, loadMode)
        return view
    }
}
