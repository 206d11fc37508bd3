/*
 * Renders one of two settings forms in a column, chosen by caseIndex: 0 gives the voice-service
 * key form, and any other value gives the vision-service form. Both forms write each keystroke
 * straight into the same three caller-owned MutableState strings. enabledState only decides
 * whether the key field is masked. The save button calls a NavigationTask built from the scope,
 * repository, callback and the three states, plus 0 or 1 to match the form, so what a press does
 * is left to that task.
 */
package app.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.theme.SecondaryTextColor

/**
 * Holds no state of its own beyond the constructor values; the text comes from the caller's
 * MutableStates on each recomposition.
 */
class ApiKeyFieldsContent(
    private val keyState: androidx.compose.runtime.MutableState<String>,
    private val enabledState: androidx.compose.runtime.MutableState<Boolean>,
    private val modelState: androidx.compose.runtime.MutableState<String>,
    private val baseUrlState: androidx.compose.runtime.MutableState<String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val configRepository: app.config.PluginRepository,
    private val onSaved: (String) -> Unit,
    private val caseIndex: Int
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Only exactly 0 selects the voice form; every other index, negatives included, falls
        // through to the vision form.
        when (caseIndex) {
            0 -> {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("语音识别/合成服务 Key（豆包新版控制台）。音色与播报开关请在「能力-语音对话插件」设置。", color = SecondaryTextColor, style = MaterialTheme.typography.bodySmall)
                    // The key is masked unless the visibility toggle is on
                    OutlinedTextField(keyState.value, { keyState.value = it }, Modifier.fillMaxWidth(), enabled = true, label = SettingsComposables.voiceApiKeyLabel, visualTransformation = if (enabledState.value) VisualTransformation.None else PasswordVisualTransformation(), singleLine = true, colors = companionTextFieldColors())
                    // In the voice form, modelState and baseUrlState back the fields labelled
                    // asrResourceIdLabel and ttsResourceIdLabel, not a model name and URL.
                    OutlinedTextField(modelState.value, { modelState.value = it }, Modifier.fillMaxWidth(), enabled = true, singleLine = true, label = SettingsComposables.asrResourceIdLabel, colors = companionTextFieldColors())
                    OutlinedTextField(baseUrlState.value, { baseUrlState.value = it }, Modifier.fillMaxWidth(), enabled = true, singleLine = true, label = SettingsComposables.ttsResourceIdLabel, colors = companionTextFieldColors())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Keyed only on scope, configRepository and onSaved, so the task is
                        // rebuilt only when one of these changes; the state objects and the index
                        // 0 are captured when it is built.
                        val onClick = remember(scope, configRepository, onSaved) { NavigationTask(scope, configRepository, onSaved, keyState, modelState, baseUrlState, 0) }
                        // A weight of 1f makes the single button span the whole row.
                        Button(onClick = { onClick.invoke() }, modifier = Modifier.weight(1f), content = SettingsComposables.saveVoiceKeyContent)
                    }
                }
            }
            else -> {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("AI 可调用手机摄像头观察周围，照片交给视觉模型识别（OpenAI 兼容多模态接口）。默认通义千问 VL，可填自己的视觉 Key。", color = SecondaryTextColor, style = MaterialTheme.typography.bodySmall)
                    // The key is masked unless the visibility toggle is on
                    OutlinedTextField(keyState.value, { keyState.value = it }, Modifier.fillMaxWidth(), enabled = true, label = SettingsComposables.visionApiKeyLabel, visualTransformation = if (enabledState.value) VisualTransformation.None else PasswordVisualTransformation(), singleLine = true, colors = companionTextFieldColors())
                    // Here the same modelState and baseUrlState hold the vision model name and
                    // endpoint instead.
                    OutlinedTextField(modelState.value, { modelState.value = it }, Modifier.fillMaxWidth(), enabled = true, singleLine = true, label = SettingsComposables.visionModelLabel, colors = companionTextFieldColors())
                    OutlinedTextField(baseUrlState.value, { baseUrlState.value = it }, Modifier.fillMaxWidth(), enabled = true, singleLine = true, label = SettingsComposables.endpointLabel, colors = companionTextFieldColors())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Same task type and keys as the voice form, told apart only by the final
                        // index 1.
                        val onClick = remember(scope, configRepository, onSaved) { NavigationTask(scope, configRepository, onSaved, keyState, modelState, baseUrlState, 1) }
                        Button(onClick = { onClick.invoke() }, modifier = Modifier.weight(1f), content = SettingsComposables.saveVisualConfigContent)
                    }
                }
            }
        }
    }
}
