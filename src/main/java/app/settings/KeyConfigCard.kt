/*
 * Renders a settings card where the user edits the provider, API key, base URL and model for their
 * own language-model access, and saves them. The caller owns the four MutableState fields behind
 * the text fields. A LaunchedEffect refills those fields from configState whenever the stored
 * config changes. The Save button launches AiConfigSaver on the card's coroutine scope to persist
 * them. Because the states are shared, the sync effect and the user's typing both write into the
 * same values.
 */
package app.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.config.PluginRepository
import app.theme.TextMuted
import config.EngineConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 本地优先：自己的 Key 持久化存手机，不依赖平台；平台连不上时也能对话。 */
class KeyConfigCard(
    private val scope: CoroutineScope,
    private val repository: PluginRepository,
    private val onSave: (String) -> Unit,
    private val configState: MutableState<EngineConfig?>,
    private val keyState: MutableState<String>,
    private val secondKeyState: MutableState<String>,
    private val thirdKeyState: MutableState<String>,
    private val fourthKeyState: MutableState<String>,
    private val useDefaultState: MutableState<Boolean>
) {

    /**
     * The ColumnScope parameter is named scope and shadows the class's CoroutineScope property,
     * which is why the button below qualifies the property.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Reading configState here ties recomposition to it, so a new config changes the
            // effect keys below and restarts the sync.
            val cfg = configState.value
            // Refill the fields whenever the stored config changes
            LaunchedEffect(cfg?.provider, cfg?.apiKey, cfg?.baseUrl, cfg?.model) {
                // Slots: base URL, API key, model, provider.
                SyncFieldsCoroutine(configState, thirdKeyState, secondKeyState, fourthKeyState, keyState).invoke()
            }
            Text(
                "填写自己的大模型 Key（本机加密保存，不依赖平台，平台连不上时也能对话）。",
                color = TextMuted,
                style = MaterialTheme.typography.labelSmall
            )
            // keyState backs the provider field, not the API key. The positional arguments passed
            // to SyncFieldsCoroutine and AiConfigSaver depend on this mapping.
            OutlinedTextField(
                value = keyState.value,
                onValueChange = { keyState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("服务商") },
                singleLine = true,
                colors = companionTextFieldColors()
            )
            // The API key is masked unless useDefaultState is true, in which case it shows in
            // plain text.
            OutlinedTextField(
                value = secondKeyState.value,
                onValueChange = { secondKeyState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("API Key") },
                visualTransformation = if (useDefaultState.value) VisualTransformation.None else PasswordVisualTransformation(),
                singleLine = true,
                colors = companionTextFieldColors()
            )
            OutlinedTextField(
                value = thirdKeyState.value,
                onValueChange = { thirdKeyState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Base URL") },
                singleLine = true,
                colors = companionTextFieldColors()
            )
            OutlinedTextField(
                value = fourthKeyState.value,
                onValueChange = { fourthKeyState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("模型") },
                singleLine = true,
                colors = companionTextFieldColors()
            )
            // Each tap launches a separate coroutine, so several saves may be in flight at once.
            // The state order passed here differs from the order in the sync call above.
            Button(
                onClick = {
                    // Stores provider, key, model and base URL (what WalletActionTask mode 1 launches).
                    this@KeyConfigCard.scope.launch(block = AiConfigSaver(repository, onSave, keyState, secondKeyState, fourthKeyState, thirdKeyState))
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("保存") }
        }
    }
}
