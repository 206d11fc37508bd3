/*
 * Renders one of several card bodies, chosen by the integer kind, from a single shared
 * MutableState whose expected value type depends on that kind. Callers invoke the instance like a
 * function inside composable code, and the when block picks the layout and casts state.value to
 * what that layout needs. Kinds 1 through 4 and the fallback read state. Kind 0 never reads it and
 * only writes true into it when its button is tapped, so whoever owns state sees that write and
 * can react to it. Any kind outside 0 to 4 falls through to the balance row.
 */
package app.hotspot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.api.DashboardStats
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import app.member.AccountSnapshot
import app.member.FriendRecord
import app.theme.ThemeColors
import app.settings.InfoRow
import app.settings.LabelRow
import app.settings.SettingsDivider
import app.settings.formatPrice

// 卡片内容; kind 选择具体内容, scope 为所在卡片 / 按钮的布局作用域
class WaspCardContent(val state: MutableState<Any?>, val kind: Int) {
    @Composable
    operator fun invoke(scope: Any) {
        // kind is a val, so the branch is fixed for each instance; only the value held in state
        // changes between recompositions.
        when (kind) {
            // 热门 Skill 列表 + 大屏入口
            0 -> Column(Modifier.padding(10.dp)) {
                // The three entries are literals passed by position to HotItemCard, and nothing in
                // this list depends on state.
                HotItemCard("知识库问答 RAG Skill", "陈启", 4.9f, "¥199", 326)
                HotItemCard("抖音爆款文案 Skill", "Mia", 4.7f, "¥99", 512)
                HotItemCard("手机自动化操控 Skill", "Acme 官方", 5.0f, "免费", 1280)
                Spacer(Modifier.height(6.dp))
                // Tapping the box sets state.value to true, and remember keeps one click lambda
                // across recompositions. Clip comes before background so the accent fill follows
                // the rounded corners. Padding comes after clickable so the padded area is part of
                // the tap target.
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(ThemeColors.Accent)
                        .clickable(onClick = remember { { state.value = true } }).padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "打开大屏 · 开始 AI 输出",
                        style = MaterialTheme.typography.labelLarge.copy(
                            color = Color(0xFF1B1F27),
                            fontWeight = FontWeight.SemiBold
                        )
                    )
                }
            }
            // 登录 / 注册切换按钮文字
            1 -> Text(
                if (state.value as Boolean) "没有账号？去注册" else "已有账号？直接登录",
                color = ThemeColors.Accent,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium
            )
            // 平台看板
            2 -> Column(Modifier.padding(12.dp)) {
                // A nullable cast is used here, so a null value renders an empty column with only
                // its padding until stats arrive.
                val d = state.value as DashboardStats?
                if (d != null) {
                    // totalVolume and escrowHeld pass through formatPrice with a ¥ prefix, while
                    // the counts are interpolated directly.
                    LabelRow("总交易额", "¥" + formatPrice(d.totalVolume))
                    LabelRow("进行中项目", "${d.ongoing} 个")
                    LabelRow("已完成项目", "${d.done} 个")
                    LabelRow("托管中资金", "¥" + formatPrice(d.escrowHeld))
                    LabelRow("Skill 市场", "${d.skills} 个")
                    LabelRow("需求方 / 工程师", "${d.clients} / ${d.engineers}")
                }
            }
            // 推荐奖励规则
            3 -> Column(Modifier.padding(14.dp)) {
                // A missing snapshot and a snapshot without rules both fall back to the
                // syncing message.
                val r = (state.value as AccountSnapshot?)?.rules
                // Once rules exist, only the enabled flag is consulted. The day counts and
                // settlement text below are fixed strings, not values taken from the rules.
                if (r == null) Text("规则同步中…", color = ThemeColors.TextSecondary,
                    style = MaterialTheme.typography.bodySmall)
                else if (!r.enabled) Text("推荐奖励当前已关闭", color = ThemeColors.TextSecondary,
                    style = MaterialTheme.typography.bodySmall)
                else {
                    InfoRow("推荐一位好友", "+15 天", "好友完成注册即计入，订阅时长自动延长")
                    SettingsDivider()
                    InfoRow("好友开通订阅", "+30 天", "被推荐好友成功订阅会员后额外赠送")
                    SettingsDivider()
                    InfoRow("结算", "T+1", "订阅时长直接叠加到你的会员到期时间")
                }
            }
            // 返利明细流水
            4 -> Column(Modifier.padding(10.dp)) {
                // Unlike kinds 2 and 3, this cast is not nullable, so the owner of state is
                // expected to supply a list, even if it is empty.
                val items = state.value as List<FriendRecord>
                if (items.isEmpty()) {
                    Text("暂无返利明细 · 推荐好友达标后这里会显示平台真实流水", color = ThemeColors.TextSecondary,
                        modifier = Modifier.padding(6.dp), style = MaterialTheme.typography.bodySmall)
                } else {
                    // The index from forEachIndexed is used only to decide where dividers go
                    // between rows.
                    items.forEachIndexed { index, rec ->
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) gives this name and detail column all the width left
                            // after the amount and status texts, which pushes those texts to the
                            // right edge.
                            Column(Modifier.weight(1f)) {
                                Text(rec.name, color = ThemeColors.TextPrimary,
                                    style = MaterialTheme.typography.bodySmall)
                                Text("${rec.plugins} · ${rec.date}", color = ThemeColors.TextSecondary,
                                    style = MaterialTheme.typography.labelSmall)
                            }
                            // Color tracks the purchased flag: Success once credited, Accent while
                            // pending.
                            Text("+${formatPrice(rec.amount)} 蜂币",
                                style = ThemeColors.amountStyle().copy(
                                    color = if (rec.purchased) ThemeColors.Success else ThemeColors.Accent,
                                    fontSize = 12.sp
                                ))
                            Spacer(Modifier.width(8.dp))
                            // The status label reads the same purchased flag as the amount, so
                            // both change together. A pending row uses the secondary text colour
                            // here rather than the accent.
                            Text(if (rec.purchased) "已到账" else "待结算",
                                color = if (rec.purchased) ThemeColors.Success else ThemeColors.TextSecondary,
                                style = MaterialTheme.typography.labelSmall)
                        }
                        // A divider follows every row except the last: with three records,
                        // dividers follow indexes 0 and 1 but not 2.
                        if (index < items.size - 1) SettingsDivider()
                    }
                    Spacer(Modifier.height(4.dp))
                    // This footer appears only when the list is non-empty, after the last row.
                    Text("仅展示最近 50 条", color = ThemeColors.TextSecondary,
                        modifier = Modifier.padding(start = 6.dp), style = MaterialTheme.typography.labelSmall)
                }
            }
            // 蜂能余额
            else -> Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.AccountBalanceWallet, null, Modifier.size(22.dp), tint = ThemeColors.Accent)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text("蜂能余额", color = ThemeColors.TextSecondary, style = MaterialTheme.typography.labelSmall)
                    Text("¥" + formatPrice((state.value as Number).toDouble()),
                        style = ThemeColors.amountStyle().copy(fontSize = 18.sp))
                }
            }
        }
    }
}
