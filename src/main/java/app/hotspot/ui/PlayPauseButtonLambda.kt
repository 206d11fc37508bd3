package app.hotspot.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/**
 * Play or pause icon content. The icon and its description both follow isPlaying, so a playing
 * state shows the pause icon.
 */
class PlayPauseButtonLambda(private val tint: Color, private val isPlaying: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Icon(
            if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            if (isPlaying.value) "暂停" else "播放",
            tint = tint
        )
    }
}
