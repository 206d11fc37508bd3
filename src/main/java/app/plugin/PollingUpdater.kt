/*
 * Copies position, duration and the playing flag from whichever player is currently in viewRef
 * into Compose state. Rounds with no player are skipped. The loop never returns, so it ends only
 * when its coroutine is cancelled.
 */
package app.plugin

import app.audio.VideoPlayerView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// 每 500ms 读取播放器状态并写入三个状态。
class PollingUpdater(
    private val viewRef: MutableState<VideoPlayerView?>,
    private val widthRef: MutableIntState,
    private val heightRef: MutableIntState,
    private val checkedRef: MutableState<Boolean?>,
) {
    suspend fun run() {
        while (true) {
            // The wait comes before each read, so the first values appear after 500 ms.
            delay(500L)
            val view = viewRef.value
            if (view != null) {
                widthRef.intValue = view.currentPosition()
                heightRef.intValue = view.duration()
                checkedRef.value = view.isPlaying()
            }
        }
    }
}
