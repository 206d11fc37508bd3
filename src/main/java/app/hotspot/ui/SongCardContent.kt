package app.hotspot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.agent.MusicItem
import app.api.ApiClient
import app.audio.MusicPlayer
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 歌曲卡片内容: 封面、标题、进度与播放控制. */
@Composable
fun SongCardContent(
    song: MusicItem?,
    player: MusicPlayer,
    positionMs: MutableState<Long>,
    durationMs: MutableState<Long>,
    loading: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    musicResults: List<MusicItem>,
    currentIndex: MutableState<Int>
) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // A null song means the search has not produced a result yet. The spacer reserves 30dp of
        // height in the meantime.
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
                    // A blank cover URL shows the music-note placeholder on the muted 56dp tile
                    // instead of loading an image.
                    if (song.coverUrl.isNotBlank()) {
                        AsyncImage(
                            model = song.coverUrl,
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
                // weight(1f) gives the text column only the width left after the cover and spacer,
                // so long titles are ellipsized rather than pushing the row wider.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = song.title.ifBlank { "未知歌曲" },
                        color = ThemeColors.TextPrimary,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The artist falls back to the unknown-artist placeholder, and the album
                    // suffix is added only when the album is not blank. For example, a blank
                    // artist with album "X" gives the placeholder followed by " · X".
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
            // 播放器尚未给出时长时用歌曲信息里的秒数
            val totalMs = if (durationMs.value > 0L) durationMs.value else song.duration * 1000L
            // Position and total are both in milliseconds. A monospace font keeps the width steady
            // as digits change.
            Text(
                text = formatMs(positionMs.value) + " / " + formatMs(totalMs),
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

            SongProgressBar(player, isPlaying.value)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Adding size before the modulo keeps the result non-negative, because Kotlin %
                // keeps the sign of the left operand. With index 0 and size 5, (0 - 1 + 5) % 5 =
                // 4, so it wraps to the last item.
                val onPrevious = remember(musicResults) {
                    { currentIndex.value = (currentIndex.value - 1 + musicResults.size) % musicResults.size }
                }
                // The button is enabled only when there is more than one result, so this handler
                // never runs its modulo with a size of zero.
                IconButton(onClick = onPrevious, enabled = musicResults.size > 1) {
                    Icon(
                        Icons.Filled.SkipPrevious,
                        contentDescription = null,
                        tint = if (musicResults.size > 1) ThemeColors.TextPrimary else ThemeColors.TextSecondary
                    )
                }
                // The key is the isPlaying state object, not its value. The lambda reads
                // isPlaying.value at click time, so it sees the current state without being
                // rebuilt.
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
                    Icon(
                        if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = null
                    )
                }
                // With index 4 and size 5, (4 + 1) % 5 = 0, so it wraps to the first item.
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

/** 平台账号登录表单. */
@Composable
fun LoginCardContent(
    scope: CoroutineScope,
    apiClient: ApiClient,
    accountName: MutableState<String>,
    accountToken: MutableState<String>,
    accountLoading: MutableState<Boolean>,
    accountMessage: MutableState<String>,
    accountUserId: MutableState<String>,
    onLoggedIn: (String) -> Unit
) {
    Column(Modifier.padding(12.dp)) {
        Text(text = "登录平台账号", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = accountName.value,
            onValueChange = { accountName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("用户名") },
            singleLine = true,
            colors = waspTextFieldColors()
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = accountToken.value,
            onValueChange = { accountToken.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Token(user 可选)") },
            singleLine = true,
            colors = waspTextFieldColors()
        )
        Spacer(Modifier.height(8.dp))
        // The button turns muted and stops taking clicks while a login is in flight.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(if (accountLoading.value) ThemeColors.SurfaceMuted else ThemeColors.Accent)
                .clickable(enabled = !accountLoading.value) {
                    scope.launch {
                        accountLoading.value = true
                        // The name is trimmed, but the token is sent exactly as typed.
                        val r = apiClient.login(
                            accountName.value.trim(),
                            accountToken.value
                        )
                        r.onSuccess { msg ->
                            accountMessage.value = msg
                            // The user id is looked up only after a successful login. A null
                            // result becomes an empty string, and onLoggedIn is still called with
                            // it.
                            accountUserId.value = apiClient.resolveUserId("") ?: ""
                            onLoggedIn(accountUserId.value)
                        }
                        // If the exception has no message, only the failure prefix is shown.
                        r.onFailure { e ->
                            accountMessage.value = "登录失败: ${e.message ?: ""}"
                        }
                        // The loading flag is cleared after either the success or the failure
                        // branch, which re-enables the button.
                        accountLoading.value = false
                    }
                }
                .padding(vertical = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = if (accountLoading.value) "登录中…" else "登录平台",
                style = MaterialTheme.typography.labelLarge.copy(
                    color = Color(0xFF1B1F27),
                    fontWeight = FontWeight.SemiBold
                )
            )
        }
        Spacer(Modifier.height(6.dp))
    }
}
