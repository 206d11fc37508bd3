@file:JvmName("CompanionComposablesKt")
@file:JvmMultifileClass

package app.settings

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.ThemeColors
import app.chat.VoiceCatalog
import app.member.KeyInfo
import kotlinx.coroutines.launch

// Large colored value above a small label, inside a bordered rounded box
@Composable
fun LabeledText(
    value: String,
    label: String,
    color: Color,
    modifier: Modifier
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(ThemeColors.cardBackground)
            .border(1.dp, ThemeColors.cardBorder, RoundedCornerShape(12.dp))
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The value is drawn first, in the number style at 15sp with the given color. The label
        // follows in small secondary text, 4dp below.
        Text(
            text = value,
            style = ThemeColors.numberStyle().copy(color = color, fontSize = 15.sp)
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = label,
            color = ThemeColors.textSecondary,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

// Preset provider list
@Composable
fun ProviderList() {
    // 把预设参数缓存到状态中
    val voicePresetsStateMap = remember {
        // Built once per composition of ProviderList. associate keeps insertion order, so take(10)
        // below follows the order of VoiceCatalog.voices. If two presets share a name, the later
        // one wins and the grid shows fewer entries.
        mutableStateOf<Map<String, String>>(
            VoiceCatalog.voices.associate { preset -> preset.displayName to preset.speaker }
        )
    }

    // Starts empty, so no chip is selected at first. It is local to this composable and is lost
    // when ProviderList leaves composition.
    val currentVoice = remember { mutableStateOf("") }

    SettingsCard(
        modifier = Modifier.fillMaxWidth(),
        content = {
            Column(modifier = Modifier.padding(12.dp)) {
                // 前10个预设用紧凑显示
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // At most 10 presets are shown; any beyond the tenth are not rendered here.
                    val presets = voicePresetsStateMap.value.toList().take(10)

                    // Presets are laid out two per row. With 7 presets the rows start at 0, 2, 4
                    // and 6, and the last row has only preset1.
                    for (i in presets.indices step 2) {
                        val preset1 = presets.getOrNull(i)
                        val preset2 = presets.getOrNull(i + 1)

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // 第一个预设
                            if (preset1 != null) {
                                // Selection is matched by preset name, the map key.
                                val isSelected = currentVoice.value == preset1.first

                                Surface(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(8.dp))
                                        .border(
                                            width = 1.dp,
                                            color = if (isSelected) ThemeColors.accent else ThemeColors.divider,
                                            shape = RoundedCornerShape(8.dp)
                                        )
                                        .background(
                                            if (isSelected)
                                                ThemeColors.accent.copy(alpha = 0.15f)
                                            else
                                                ThemeColors.chipBackground
                                        ),
                                    color = Color.Transparent,
                                    onClick = { currentVoice.value = preset1.first }
                                ) {
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = 12.dp, vertical = 8.dp),
                                        verticalArrangement = Arrangement.Center,
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        Text(
                                            text = preset1.first.uppercase(),
                                            fontSize = 11.sp,
                                            color = if (isSelected) ThemeColors.accent else ThemeColors.textSecondary,
                                            lineHeight = 11.sp,
                                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
                                            maxLines = 1,
                                            modifier = Modifier.width(IntrinsicSize.Max)
                                        )
                                        Spacer(modifier = Modifier.height(1.dp))
                                        Text(
                                            text = if (isSelected) "● 当前" else "○ 挑选",
                                            fontSize = 11.sp,
                                            color = if (isSelected) ThemeColors.accent else ThemeColors.textMuted,
                                            lineHeight = 11.sp,
                                            fontWeight = FontWeight.Medium,
                                            modifier = Modifier.width(IntrinsicSize.Max)
                                        )
                                    }
                                }
                            } else {
                                // An equal-weight spacer stands in for a missing chip, so every
                                // row keeps two equal columns. A lone chip stays half width
                                // instead of stretching.
                                Spacer(modifier = Modifier.weight(1f))
                            }

                            // 第二个预设
                            if (preset2 != null) {
                                val isSelected = currentVoice.value == preset2.first

                                Surface(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(8.dp))
                                        .border(
                                            width = 1.dp,
                                            color = if (isSelected) ThemeColors.accent else ThemeColors.divider,
                                            shape = RoundedCornerShape(8.dp)
                                        )
                                        .background(
                                            if (isSelected)
                                                ThemeColors.accent.copy(alpha = 0.15f)
                                            else
                                                ThemeColors.chipBackground
                                        ),
                                    color = Color.Transparent,
                                    onClick = { currentVoice.value = preset2.first }
                                ) {
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = 12.dp, vertical = 8.dp),
                                        verticalArrangement = Arrangement.Center,
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        Text(
                                            text = preset2.first.uppercase(),
                                            fontSize = 11.sp,
                                            color = if (isSelected) ThemeColors.accent else ThemeColors.textSecondary,
                                            lineHeight = 11.sp,
                                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
                                            maxLines = 1,
                                            modifier = Modifier.width(IntrinsicSize.Max)
                                        )
                                        Spacer(modifier = Modifier.height(1.dp))
                                        Text(
                                            text = if (isSelected) "● 当前" else "○ 挑选",
                                            fontSize = 11.sp,
                                            color = if (isSelected) ThemeColors.accent else ThemeColors.textMuted,
                                            lineHeight = 11.sp,
                                            fontWeight = FontWeight.Medium,
                                            modifier = Modifier.width(IntrinsicSize.Max)
                                        )
                                    }
                                }
                            } else {
                                // Same placeholder for the second column. With an odd count this
                                // is the branch that fills the last row.
                                Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * A null or blank secret shows "未配置". A secret longer than 8 characters keeps its first and last 4
 * around 8 fixed dots: "abcd1234efgh" becomes "abcd••••••••efgh". Anything from 1 to 8 characters
 * shows only "••••". Because the dot count never changes, the masked text does not reveal the
 * middle length.
 */
fun maskSecret(secret: String?): String {
    if (secret.isNullOrBlank()) return "未配置"
    if (secret.length > 8) {
        return secret.take(4) +
            "••••••••" +
            secret.takeLast(4)
    }
    return "••••"
}

/**
 * Only the tier label from KeyInfo.findTier is returned; the rest of the tier is dropped.
 */
fun convertValue(value: String): String {
    return KeyInfo.findTier(value).label
}
