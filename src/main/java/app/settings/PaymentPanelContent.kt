/*
 * Shows settings panels built with standard Column, Row, Box, Text, Slider and Button composables,
 * with kind choosing the panel. Kind 0 lists three payment methods and writes the chosen key into
 * a String state. Kind 1 groups VoiceTuning params into labelled sliders; each change goes to
 * VoiceTuning and into a Float map, and save and reset buttons report through a status state.
 * Other kinds show chips for a SkillConfigItem and store the tapped option in a String map.
 * memberState changes meaning with kind, so callers must pair each kind with the matching type.
 */
package app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.member.MemberState
import app.models.VoiceTuning
import app.skill.SkillConfigItem
import app.theme.ThemeColors

/**
 * Compose content lambdas. [kind] selects the body: 0 is the payment method card,
 * 1 the voice tuning panel and any other value the option chips of a skill setting.
 */
class PaymentPanelContent {
    /**
     * Chooses the branch in invoke: 0, 1, or any other value.
     */
    @JvmField
    val kind: Int

    /**
     * Backing state whose value type depends on kind: a String key, a Float map or a String map.
     */
    @JvmField
    val state: MutableState<*>

    /**
     * A MemberState, a status string state or a SkillConfigItem, matching kind.
     */
    @JvmField
    val memberState: Any?

    constructor(state: MutableState<*>, memberState: MutableState<*>) {
        // This constructor always builds the voice tuning panel.
        kind = 1
        this.state = state
        this.memberState = memberState
    }

    constructor(memberState: Any?, state: MutableState<*>, kind: Int) {
        this.kind = kind
        this.memberState = memberState
        this.state = state
    }

    /**
     * The generic casts check only that state is a MutableState. A wrong element type shows up
     * later as a ClassCastException where a value is used.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> {
                // Each row's setter is remembered with the state as key, so a new state instance
                // gets fresh lambdas.
                val method = state as MutableState<String>
                Column(Modifier.padding(8.dp)) {
                    // Selection is exact string equality, so a value other than the three keys
                    // leaves no row selected.
                    PaymentMethodRow("微信支付", "推荐 · 免手续费", method.value == "wechat", remember(method) { { method.value = "wechat" } })
                    PaymentMethodRow("支付宝", "花呗分期可用", method.value == "alipay", remember(method) { { method.value = "alipay" } })
                    // memberState must be a MemberState. formatPrice formats its balance for the
                    // third row's subtitle.
                    val str = "可用 ¥" + formatPrice((memberState as MemberState).balance)
                    PaymentMethodRow("蜂能余额", str, method.value == "balance", remember(method) { { method.value = "balance" } })
                }
            }
            1 -> {
                val values = state as MutableState<Map<String, Float>>
                val statusState = memberState as MutableState<String>
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("语音调参工作台", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "拖动即生效（不用重装），调完点保存写入本机。测试满意后告诉我，我把这组值写进默认值再出正式包。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // groupBy keeps the first-seen order, so groups and params appear as listed in
                    // VoiceTuning.params.
                    val grouped = VoiceTuning.params.groupBy { it.group }
                    for ((group, groupParams) in grouped) {
                        Text(group, color = ThemeColors.accent, style = MaterialTheme.typography.labelMedium)
                        for (param in groupParams) {
                            // A missing key falls back to the default.
                            val current = values.value[param.key] ?: VoiceTuning.defaults[param.key] ?: param.min
                            // When neither the map nor VoiceTuning.defaults has the key, param.min
                            // is used. Integer params truncate, so 3.7 shows "3". Others show
                            // three decimals in the default locale, so 0.25 shows "0.250".
                            val valueText = if (param.isInt) current.toLong().toString() else "%.3f".format(current)
                            // label and value on one row
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(param.label, style = MaterialTheme.typography.bodyMedium)
                                // A single space separates the value from the unit.
                                Text(valueText + " " + param.unit, color = ThemeColors.accent, style = MaterialTheme.typography.labelMedium)
                            }
                            // Dragging applies the value at once and keeps it in the panel's map;
                            // nothing is written to the device until Save.
                            Slider(
                                value = current,
                                onValueChange = { v ->
                                    VoiceTuning.set(param.key, v)
                                    values.value = values.value + (param.key to v)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                valueRange = param.min..param.max,
                            )
                            // A blank or whitespace-only hint is not shown.
                            if (!param.hint.isBlank()) {
                                Text(
                                    param.hint,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                    // button row
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Save persists through VoiceTuning.save and then sets the status text. It
                        // does not touch the values map.
                        Button(
                            onClick = {
                                VoiceTuning.save()
                                statusState.value = "已保存"
                            },
                            modifier = Modifier.weight(1f),
                        ) { Text("保存") }
                        // Reset restores VoiceTuning's defaults and replaces the whole map with
                        // VoiceTuning.defaults, so every slider returns to its default. It then
                        // sets the status text.
                        Button(
                            onClick = {
                                VoiceTuning.resetToDefaults()
                                values.value = VoiceTuning.defaults
                                statusState.value = "已恢复默认"
                            },
                            modifier = Modifier.weight(1f),
                        ) { Text("恢复默认") }
                    }
                    // The status line is shown only for a non-empty status string.
                    if (statusState.value.isNotEmpty()) {
                        Text(statusState.value, color = ThemeColors.accent, style = MaterialTheme.typography.bodySmall)
                    }
                    // The summary reads VoiceTuning.describe on every composition, independent of
                    // the values map.
                    Text("当前：" + VoiceTuning.describe(), color = ThemeColors.mutedText, style = MaterialTheme.typography.labelSmall)
                }
            }
            else -> {
                // values maps item keys to chosen option strings. memberState must be a
                // SkillConfigItem.
                val values = state as MutableState<Map<String, String>>
                val item = memberState as SkillConfigItem
                // A missing key or a null value falls back to the item's default.
                val current = values.value[item.key] ?: item.defaultValue
                // a stored number is read as an index into the options
                val index = current.toIntOrNull()
                val options = item.options
                // The chips sit in one row with 6 units between them.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (option in options) {
                        // Stored text that matches an option is compared directly. Otherwise the
                        // index is used when it lies inside the options list.
                        val selected = if (current !in options && index != null && index >= 0 && index < options.size) {
                            // With options ["A", "B", "C"], stored "2" selects "C", and stored "B"
                            // matches directly.
                            options[index] == option
                        } else {
                            current == option
                        }
                        // Modifier order is clip, background, clickable, then padding. The padding
                        // sits inside the clickable area, so the whole rounded chip responds to
                        // taps. A key already present is overwritten, and a new map is assigned so
                        // observers recompose.
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (selected) ThemeColors.accent else ThemeColors.chipBackground)
                                .clickable { values.value = values.value + (item.key to option) }
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Selected chips use a fixed color over the accent fill. The others
                            // use the secondary text color.
                            Text(
                                option,
                                color = if (selected) Color(0xFF1B1F27) else ThemeColors.secondaryText,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }
    }
}
