/*
 * Draws the trial section of the settings screen as a column: a status line, then either three
 * masked key rows while the trial runs or a start button while it does not. The button's click
 * runs a FormSaveTask built from the passed repositories and state holders and kept across
 * recompositions by remember. Because the states' values are read here, the card recomposes when
 * they change.
 */
package app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.config.PluginRepository
import app.plugin.ApiKeyEntry
import app.plugin.PluginManager
import app.theme.ThemeColors
import kotlinx.coroutines.CoroutineScope

@Composable
fun TrialSettingsCard(
    scope: CoroutineScope,
    store: PluginManager,
    configRepository: PluginRepository,
    onSaved: (String) -> Unit,
    trialActive: MutableState<Boolean>,
    trialDaysLeft: MutableState<Long>,
    trialExpired: MutableState<Boolean>,
    modelKey: MutableState<ApiKeyEntry?>,
    voiceKey: MutableState<String>,
    visualKey: MutableState<String>,
    baseUrlState: MutableState<String>,
    providerState: MutableState<String>,
    modelState: MutableState<String>,
    ttsKeyState: MutableState<String>,
    asrKeyState: MutableState<String>,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Active wins over expired, so trialActive true with trialExpired true still shows the
        // days left, such as 剩余 5 天 for trialDaysLeft 5. Only active false with expired true shows
        // the cleared-key text.
        Text(
            if (trialActive.value)
                "试用中 · 剩余 ${trialDaysLeft.value} 天"
            else if (trialExpired.value)
                "试用已结束 · 平台生产 KEY 已清除" else "尚未开启试用",
            color = if (trialActive.value) ThemeColors.activeColor else ThemeColors.accentColor,
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
        )
        // The two branches test the same flag in opposite ways, so each composition shows exactly
        // one of the key rows or the start button.
        if (trialActive.value) {
            val entry = modelKey.value
            // With no model entry, entry?.key passes null to maskSecret rather than throwing.
            Text("模型 KEY  " + maskSecret(entry?.key), color = ThemeColors.mutedColor, style = ThemeColors.keyTextStyle().copy(fontSize = 11.sp))
            Text("语音 KEY  " + maskSecret(voiceKey.value), color = ThemeColors.mutedColor, style = ThemeColors.keyTextStyle().copy(fontSize = 11.sp))
            Text("视觉 KEY  " + maskSecret(visualKey.value), color = ThemeColors.mutedColor, style = ThemeColors.keyTextStyle().copy(fontSize = 11.sp))
        }
        if (!trialActive.value) {
            // 记住点击回调，依赖变化时重建. Only these four inputs force a rebuild; the state
            // holders are captured as they were when the callback was built.
            val onStart = remember(scope, store, configRepository, onSaved) {
                FormSaveTask(scope, store, configRepository, onSaved, trialExpired, trialActive,
                        trialDaysLeft, modelKey, voiceKey, baseUrlState, providerState, modelState, visualKey,
                        ttsKeyState, asrKeyState)
            }
            // Modifier order matters: clip comes before background so the fill keeps the 10dp
            // rounded corners, and padding comes after clickable so the padded area stays inside
            // the tap target.
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(ThemeColors.accentColor, RectangleShape)
                    .clickable { onStart.invoke() }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("开始试用", color = Color(4279967527L), fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
