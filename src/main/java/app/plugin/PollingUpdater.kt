package app.plugin

import app.audio.VideoPlayerView
import app.state.Callback
import app.state.MutableState2
import kotlinx.coroutines.delay

// 每 500ms 读取播放器状态并写入三个状态。
class PollingUpdater(
    private val viewRef: MutableState2<VideoPlayerView?>,
    private val widthRef: Callback,
    private val heightRef: Callback,
    private val checkedRef: MutableState2<Boolean?>,
) {
    suspend fun run() {
        // Never exits by itself; it stops only when its coroutine is cancelled during delay.
        while (true) {
            delay(500L)
            val view = viewRef.value
            // While no view is set, the previous values are left unchanged.
            if (view != null) {
                widthRef.set(view.currentWidth())
                heightRef.set(view.currentHeight())
                checkedRef.value = view.isChecked()
            }
        }
    }
}
