/*
 * Copies position, duration and playing flag from the current player into Compose state every
 * 500ms, skipping ticks with no player, until its coroutine is cancelled.
 */
package app.hotspot.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.audio.VideoPlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** 每 500ms 从播放器同步进度、时长与播放状态. */
suspend fun CoroutineScope.SongStatePoller(
    uiState: MutableState<VideoPlayerView?>,
    positionState: MutableIntState,
    durationState: MutableIntState,
    playingState: MutableState<Boolean?>
) {
    while (true) {
        // The wait comes first, so the first copy happens after 500ms.
        delay(500L)
        uiState.value?.let { pv ->
            positionState.intValue = pv.currentPosition()
            durationState.intValue = pv.duration()
            playingState.value = pv.isPlaying()
        }
    }
}
