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
import androidx.compose.material3.OutlinedTextField
import config.EngineConfig
import app.member.KeyInfo
import app.models.VoiceTuning
import app.plugin.PluginManager
import kotlinx.coroutines.launch

@Composable
fun SettingsContent(
    pluginManager: PluginManager,
    onBack: () -> Unit,
    onEvent: (ConfigEvent) -> Unit
) {
    val settingsStore = pluginManager.configStore
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()

    var statusMessage by remember { mutableStateOf<String?>(null) }
    val onSaved: (String) -> Unit = { statusMessage = it }
    var refreshTrigger by remember { mutableStateOf(0) }
    // Model card: provider, key, base URL and model, filled from the stored config by
    // SyncFieldsCoroutine once the load below has set modelConfig.
    val modelConfig = remember { mutableStateOf<EngineConfig?>(null) }
    val modelProvider = remember { mutableStateOf("") }
    val groqApiKey = remember { mutableStateOf("") }
    val modelBaseUrl = remember { mutableStateOf("") }
    val modelName = remember { mutableStateOf("") }
    // Voice card: the Doubao key and the ASR / TTS resource ids (SaveVoiceKeysJob's keys).
    val groqVoiceApiKey = remember { mutableStateOf("") }
    val doubaoAppId = remember { mutableStateOf("") }
    val doubaoVoiceId = remember { mutableStateOf("") }
    var isActivating by remember { mutableStateOf(false) }

    // API Key 可见性控制
    val apiKeyVisible = remember { mutableStateOf(false) }

    // Vision card: key, model and base URL (SaveVisionConfig's keys).
    val dashscopeApiKey = remember { mutableStateOf("") }
    val visionAppId = remember { mutableStateOf("") }
    val visionModelId = remember { mutableStateOf("") }
    val showNameDialog = remember { mutableStateOf(false) }

    // Trial state: started once the config store has a "trial_expires_at" entry; active while
    // it lies ahead. Read once when this screen enters composition; later changes arrive through
    // TrialEnableAction.
    val licenseActivated = remember { pluginManager.configStore.all().containsKey("trial_expires_at") }
    val trialActive = remember { mutableStateOf(pluginManager.isTrialActive()) }
    val trialDaysLeft = remember { mutableStateOf(pluginManager.getTrialRemainingDays()) }
    val trialExpired = remember { mutableStateOf(licenseActivated && !trialActive.value) }
    val modelKey = remember { mutableStateOf(settingsStore.apiKeyEntry()) }

    val appName by settingsStore.appName.collectAsState()
    val nameInput = remember { mutableStateOf("") }

    // Voice tuning bench values, as VoiceTuning holds them now. load binds voice_tuning.json (once)
    // so that the bench's save writes it.
    val tuningValues = remember {
        VoiceTuning.load(context)
        mutableStateOf(VoiceTuning.params.associate { it.key to VoiceTuning.get(it.key) })
    }
    val tuningStatus = remember { mutableStateOf("") }

    // Loads stored keys into the local state
    LaunchedEffect(Unit) {
        // Runs once each time SettingsContent enters composition, because the key Unit never
        // changes. isActivating stays true for the whole load.
        isActivating = true
        // Keys missing from the stored map become "", so the cards show empty fields rather
        // than null. The names are the ones the savers write.
        val decryptedConfig = settingsStore.decryptedConfig()
        groqVoiceApiKey.value = decryptedConfig["voice_api_key"] ?: ""
        doubaoAppId.value = decryptedConfig["asr_resource_id"] ?: ""
        doubaoVoiceId.value = decryptedConfig["tts_resource_id"] ?: ""
        dashscopeApiKey.value = decryptedConfig["vision_api_key"] ?: ""
        visionAppId.value = decryptedConfig["vision_model"] ?: ""
        visionModelId.value = decryptedConfig["vision_base_url"] ?: ""
        modelConfig.value = settingsStore.loadSettings()
        statusMessage = null
        isActivating = false
        // Bumped last, after every field has been assigned, so anything keyed on it sees a fully
        // loaded state.
        refreshTrigger++
    }

    // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls with
    // it instead of staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        statusMessage?.let { Text(it, color = ThemeColors.accent, style = MaterialTheme.typography.bodySmall) }

        // 1. 试用管理 (第1位)
        SectionTitle("TRIAL", "试用与授权", null)

        // The key values passed here are "" until the LaunchedEffect load finishes, then they
        // recompose with the stored values.
        SettingsCard(modifier = Modifier.fillMaxWidth()) {
            TrialSettingsCard(
                scope, pluginManager, settingsStore, onSaved,
                trialActive, trialDaysLeft, trialExpired, modelKey, groqVoiceApiKey, dashscopeApiKey,
                modelBaseUrl, modelProvider, modelName, doubaoVoiceId, doubaoAppId
            )
        }

        // 2. AI 模型 (第2位)
        SectionTitle("AI", "模型接入", null)

        SettingsCard(modifier = Modifier.fillMaxWidth()) {
            KeyConfigCard(scope, settingsStore, onSaved, modelConfig, modelProvider, groqApiKey, modelBaseUrl, modelName, apiKeyVisible)(this)
        }

        // 3. VKEY - 语音服务
        SectionTitle("VKEY", "语音服务 · Key 配置", null)

        SettingsCard(modifier = Modifier.fillMaxWidth()) {
            with(ApiKeyFieldsContent(groqVoiceApiKey, apiKeyVisible, doubaoAppId, doubaoVoiceId, scope, settingsStore, onSaved, 0)) { invoke() }
        }

        // 4. 语音调参
        SectionTitle("TUNE", "语音调参工作台", null)

        SettingsCard(modifier = Modifier.fillMaxWidth()) {
            PaymentPanelContent(tuningValues, tuningStatus)()
        }
        // The selection in this list is local UI state and is not written to settingsStore.
        ProviderList()

        // 5. AI 眼睛 - 视觉服务
        SectionTitle("EYE", "AI 眼睛 · 视觉服务", null)

        // All three key cards share the single apiKeyVisible flag. Toggling visibility in any one
        // of them reveals or hides the keys in all three.
        SettingsCard(modifier = Modifier.fillMaxWidth()) {
            with(ApiKeyFieldsContent(dashscopeApiKey, apiKeyVisible, visionAppId, visionModelId, scope, settingsStore, onSaved, 1)) { invoke() }
        }

        // 6. 唤醒名字
        SectionTitle("NAME", "唤醒名字", null)

        SettingsCard(modifier = Modifier.fillMaxWidth()) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(appName, modifier = Modifier.weight(1f), color = ThemeColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
                TextButton(onClick = { nameInput.value = appName; showNameDialog.value = true }) { SettingsComposables.wakeNameTitle() }
            }
        }

        if (showNameDialog.value) {
            AlertDialog(
                onDismissRequest = { showNameDialog.value = false },
                confirmButton = {
                    // WalletActionTask mode 2: trims the name, stores it in torlano_boot and the
                    // settings store, and closes the dialog.
                    ChatScreenContent(nameInput, showNameDialog, context, pluginManager, { msg: String ->
                        statusMessage = msg
                        onEvent(ConfigEvent.WakeNameChanged(settingsStore.appName.value))
                    }, scope, settingsStore)()
                },
                dismissButton = {
                    TextButton(onClick = { ResetActions(nameInput, 0).invoke() }, content = SettingsComposables.restoreDefaultWakeNameContent)
                },
                title = { SettingsComposables.wakeNameTitle() },
                text = {
                    OutlinedTextField(
                        value = nameInput.value,
                        onValueChange = { nameInput.value = it },
                        label = SettingsComposables.newNameLabel,
                        singleLine = true,
                        colors = companionTextFieldColors()
                    )
                },
                containerColor = ThemeColors.cardBackground,
                titleContentColor = ThemeColors.textPrimary
            )
        }

        // 7. AI 伴侣皮肤 (「我的-设置-AI 伴侣皮肤」): skins and roles while the plugin is connected.
        CompanionPage(pluginManager, onSaved)

        Spacer(modifier = Modifier.height(8.dp))
    }
}

@Composable
fun showTrialDialog(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // Renders a toggle row; the checked state is owned by the caller and changes only through
    // onCheckedChange.
    return ToggleRow(title, subtitle, checked, onCheckedChange)
}
