/*
 * Shows one song as a card: the cover or a fallback icon, the title and subtitle, an elapsed/total
 * time line, a loading hint, a trend chart, and previous, play/pause and next buttons. The caller
 * supplies all playback data as Compose State objects, so reading each value here makes the card
 * recompose when that value changes. The skip buttons change playback only by writing a new index
 * into currentIndex. The middle button calls the player directly.
 */
package app.hotspot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.agent.MusicItem
import app.audio.MusicPlayer
import app.theme.ThemeColors
import coil.compose.AsyncImage

/** 歌曲卡片内容: 封面、标题、进度与播放控制. */
@Composable
internal fun SongCardContent(
    song: MusicItem?,
    player: MusicPlayer,
    positionMs: State<Long>,
    durationMs: State<Long>,
    loading: State<Boolean>,
    isPlaying: State<Boolean>,
    musicResults: List<MusicItem>,
    currentIndex: MutableState<Int>
) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // With no song yet, only a searching hint and a 30dp spacer are shown, and no controls are
        // laid out.
        if (song == null) {
            Text(
                text = "正在搜索歌曲…",
                color = ThemeColors.TextSecondary,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(30.dp))
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(ThemeColors.SurfaceMuted),
                    contentAlignment = Alignment.Center
                ) {
                    // A blank cover string falls back to the tinted music-note icon inside the
                    // same 56dp rounded box.
                    if (song.cover.isNotBlank()) {
                        AsyncImage(
                            model = song.cover,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Icon(
                            Icons.Filled.MusicNote,
                            contentDescription = null,
                            modifier = Modifier.size(26.dp),
                            tint = ThemeColors.Accent
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                // The weight takes whatever width the cover and spacer leave, so long titles are
                // cut with an ellipsis instead of pushing the row wider.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = song.title.ifBlank { "未知歌曲" },
                        color = ThemeColors.TextPrimary,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The album part is appended only when it is non-blank: artist "" and album
                    // "X" give "未知歌手 · X", while artist "A" and album "" give just "A".
                    val sub = song.artist.ifBlank { "未知歌手" } + if (song.album.isBlank()) "" else " · ${song.album}"
                    Text(
                        text = sub,
                        color = ThemeColors.TextSecondary,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // 播放器尚未给出时长时用歌曲信息里的毫秒数
            val totalMs = if (durationMs.value > 0L) durationMs.value else song.duration.toLong()
            Text(
                text = formatLongDuration(positionMs.value) + " / " + formatLongDuration(totalMs),
                color = ThemeColors.Accent,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.labelLarge
            )

            if (loading.value) {
                Text(
                    text = "整首加载中…",
                    color = ThemeColors.Hint,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // The chart receives the player and the current playing flag, so it redraws whenever
            // isPlaying changes.
            TrendChart(player, isPlaying.value, Modifier)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The step back wraps around. With 5 results and index 0 it gives (0 - 1 + 5) % 5
                // = 4. The lambda is rebuilt only when the result list changes.
                val onPrevious = remember(musicResults) {
                    { currentIndex.value = (currentIndex.value - 1 + musicResults.size) % musicResults.size }
                }
                // Skipping is disabled, and the icon dimmed, unless there are at least two
                // results.
                IconButton(onClick = onPrevious, enabled = musicResults.size > 1) {
                    Icon(
                        Icons.Filled.SkipPrevious,
                        contentDescription = null,
                        tint = if (musicResults.size > 1) ThemeColors.TextPrimary else ThemeColors.TextSecondary
                    )
                }
                // The keys are the isPlaying State object, not its value, so the same lambda
                // survives play/pause changes. It reads isPlaying.value at click time to decide
                // between pause and play(song).
                val onTogglePlay = remember(isPlaying, player, song) {
                    { if (isPlaying.value) player.pause() else player.play(song) }
                }
                IconButton(
                    onClick = onTogglePlay,
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(ThemeColors.Accent)
                ) {
                    // The icon shows the action the current state would take back, pause while
                    // playing and play otherwise.
                    Icon(
                        if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = null
                    )
                }
                // The step forward wraps to the start. With 5 results and index 4 it gives (4 + 1)
                // % 5 = 0.
                val onNext = remember(musicResults) {
                    { currentIndex.value = (currentIndex.value + 1) % musicResults.size }
                }
                IconButton(onClick = onNext, enabled = musicResults.size > 1) {
                    Icon(
                        Icons.Filled.SkipNext,
                        contentDescription = null,
                        tint = if (musicResults.size > 1) ThemeColors.TextPrimary else ThemeColors.TextSecondary
                    )
                }
            }
        }
    }
}
