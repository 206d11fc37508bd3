/*
 * Composable video card body: a padded column that shows a searching placeholder while video is
 * null. Otherwise it shows the title, falling back to a placeholder label when the title is blank.
 */
package app.hotspot.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.agent.SearchItem
import app.theme.ThemeColors

// 视频卡片内容：显示标题；没有可在大屏内播放的直链时追加提示。
internal class VideoCardContent(
    private val video: SearchItem?,
    private val showHint: Boolean,
) {

    @Composable
    operator fun invoke() {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
            val current = video
            if (current == null) {
                Text("正在搜索视频…", color = ThemeColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            } else {
                val title = current.title
                Text(if (title.isBlank()) "未知视频" else title, color = ThemeColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                // The hint, set off by a 6 dp spacer, appears when showHint is false or the URL is
                // blank; a true showHint with a non-blank URL shows the title alone.
                if (!showHint || current.url.isBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text("该视频源暂无可在大屏内播的直链（B站限流或视频已下架），请换个关键词重试", color = ThemeColors.textSecondary, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
