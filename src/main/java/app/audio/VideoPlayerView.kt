package app.audio

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.VideoView

/**
 * The video player of the big screen and the fullscreen page: a black frame holding a [VideoView].
 * A source that fails to play hands over to the skip-source callback, which picks the next one.
 */
class VideoPlayerView(context: Context) : FrameLayout(context) {
    @JvmField val videoView: VideoView = VideoView(context)

    private var onSkipSource: (() -> Unit)? = null

    /** true keeps the video's aspect ratio, centred in the frame; false stretches it over the frame. */
    var fitMode: Boolean = false
        set(value) {
            field = value
            videoView.layoutParams = if (value) {
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            } else {
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            }
        }

    var minWidth: Int
        get() = videoView.minimumWidth
        set(value) { videoView.minimumWidth = value }

    var minHeight: Int
        get() = videoView.minimumHeight
        set(value) { videoView.minimumHeight = value }

    init {
        setBackgroundColor(Color.BLACK)
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        videoView.setOnErrorListener { _, _, _ ->
            // The source cannot be played: the owner moves on to the next source.
            onSkipSource?.invoke()
            true
        }
    }

    fun setOnSkipSource(action: () -> Unit) {
        onSkipSource = action
    }

    /** Plays [url] with the request [headers], from [startMs] milliseconds on. */
    fun load(url: String, headers: Map<String, String>, startMs: Int) {
        videoView.setOnPreparedListener {
            if (startMs > 0) videoView.seekTo(startMs)
            videoView.start()
        }
        videoView.setVideoURI(Uri.parse(url), headers)
    }

    fun setOnCompletion(action: () -> Unit) {
        videoView.setOnCompletionListener { action() }
    }

    fun currentPosition(): Int = videoView.currentPosition

    fun duration(): Int = videoView.duration

    fun isPlaying(): Boolean = videoView.isPlaying

    fun release() {
        videoView.stopPlayback()
    }
}
