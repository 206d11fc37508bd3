/*
 * Renders one of five card bodies inside a column, choosing the body from variant and casting the
 * untyped payload to the type that body needs. Variant 0 expects a State<AgentState> for a live
 * search card, 1 a String of output text, 2 a MemberState, 3 an AccountSnapshot, and any other
 * value a settings section whose payload is a callback. Each variant must be paired with its
 * payload type, or the cast throws ClassCastException during composition or, for the logout row,
 * on click.
 */
package app.hotspot.ui

import app.member.AccountSnapshot
import app.member.MemberState
import app.agent.AgentState
import app.agent.SearchType
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import app.settings.InfoRow
import app.theme.Accent
import app.theme.TextPrimary
import app.theme.TextSecondary
import app.theme.ThemeColors
import app.settings.SettingsDivider

/**
 * Bundles a variant number with its payload so one instance can be passed wherever a ColumnScope
 * content lambda is expected; nothing checks the pairing when the instance is built.
 */
class WaspCardLambda(
    val variant: Int,
    val payload: Any?,
) {
    @Composable
    operator fun invoke(p1: ColumnScope) {
        // Only 0 to 3 are named; any other integer, including negatives, falls through to the
        // settings section.
        when (this@WaspCardLambda.variant) {
            0 -> {
            Column(
                modifier = Modifier.padding(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "\uD83D\uDD0D ",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // A null query becomes an empty string, so the Text always receives a value.
                    val query = (payload as State<AgentState>).value.searchQuery ?: ""
                    // weight(1f) gives the query all remaining row width and pushes the status
                    // label to the right edge.
                    Text(
                        text = query,
                        color = TextPrimary,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // Every read goes through State.value, so Compose recomposes this card
                    // whenever the agent state changes.
                    if ((payload as State<AgentState>).value.searchActive) {
                        Text(
                            text = "搜索中…",
                            color = Accent,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))

                // 按检索类型判断是否已有结果：无结果提示检索中，有结果按朗读状态提示
                val searchType = (payload as State<AgentState>).value.searchType
                // For MUSIC only the music list counts and for VIDEO only the video list; any
                // other type counts results, images or videos. For example, type MUSIC with an
                // empty music list but three web results gives false.
                val hasContext = when (searchType) {
                    SearchType.MUSIC -> (payload as State<AgentState>).value.searchMusic.isNotEmpty()
                    SearchType.VIDEO -> (payload as State<AgentState>).value.searchVideos.isNotEmpty()
                    else -> (payload as State<AgentState>).value.searchResults.isNotEmpty()
                        || (payload as State<AgentState>).value.searchImages.isNotEmpty()
                        || (payload as State<AgentState>).value.searchVideos.isNotEmpty()
                }
                // The empty case is checked before searchActive, so an active search with nothing
                // found yet shows the waiting hint rather than the reading hint.
                val hint = when {
                    !hasContext -> "正在联网检索，请稍候…"
                    (payload as State<AgentState>).value.searchActive -> "已检索 · AI 朗读中…（顶部固定，下滑浏览）"
                    else -> "已检索 · 阅读完成"
                }
                // The colour follows the same test as the hint: secondary while waiting, accent
                // once results exist.
                Text(
                    text = hint,
                    color = if (!hasContext) TextSecondary else Accent,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            }
            1 -> {
            // 空内容时显示引导，否则显示输出记录
            if ((payload as String).isBlank()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("AI 输出大屏已就绪", color = TextPrimary, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "到「终端」说出你的任务（写文案 / 改代码 / 做方案 / 生成 PPT…），AI 会把问题与回答实时保留在本屏：自动标注时间、每轮用分隔线隔开；内容可复制、可清屏、可打包成文档。",
                        color = TextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                // Non-blank text is rendered as markdown across the full width.
                MarkdownView(
                    payload as String,
                    Modifier.fillMaxWidth().padding(12.dp),
                )
            }
            }
            2 -> {
            Column(
                modifier = Modifier.padding(12.dp),
            ) {
                Text(
                    text = "当前档位：${(payload as MemberState).tier.label}",
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The expiry text and day count come from MemberState methods that are called
                // again on every recomposition.
                Text(
                    text = "到期 ${(payload as MemberState).expireDateText()} · 剩余 ${(payload as MemberState).daysLeft()} 天",
                    style = ThemeColors.captionStyle().copy(fontSize = 12.sp),
                )
            }
            }
            3 -> {
            Column(
                modifier = Modifier.padding(14.dp),
            ) {
                // Arguments are title, value and caption; the caption embeds the eligible count.
                InfoRow(
                    "直推进度",
                    (payload as AccountSnapshot).progress,
                    "达标可结算 ${(payload as AccountSnapshot).eligible} 次",
                )
            }
            }
            else -> {
            // The logout row applies clip before clickable so the press feedback stays inside the
            // rounded corners, and padding after clickable so the padded area also responds; a
            // click calls the payload as a function with null.
            Column(
                modifier = Modifier.padding(6.dp),
            ) {
                // An empty third argument gives a row with no caption.
                InfoRow("黄蜂智能管家", "TorlaNo", "")
                SettingsDivider()
                // remember keeps this value across recompositions of this branch.
                val version = remember {
                    runCatching { "0.26.4" }.getOrDefault("0.6.0")
                }
                InfoRow("版本", version, "")
                SettingsDivider()
                // 退出登录：整行可点
                Row(
                    modifier = Modifier
                        .fillMaxWidth(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { (payload as (Any?) -> Unit).invoke(null) }
                        .padding(horizontal = 10.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "退出登录",
                        style = MaterialTheme.typography.bodyMedium,
                        color = ThemeColors.Danger,
                        modifier = Modifier.weight(1f),
                    )
                    // The icon has no content description because the text beside it already names
                    // the action.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Logout,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = ThemeColors.Danger,
                    )
                }
            }
            }
        }
    }
}
