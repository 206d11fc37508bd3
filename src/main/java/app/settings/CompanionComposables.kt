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
import app.extras.ThemeColors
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
    val voice = pluginManager.aiService
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()

    var statusMessage by remember { mutableStateOf<String?>(null) }
    var refreshTrigger by remember { mutableStateOf(0) }
    // These four fields are not filled by the load below. The AI model card therefore starts empty
    // on every visit.
    var groqApiKey by remember { mutableStateOf("") }
    var modelBaseUrl by remember { mutableStateOf("") }
    var modelName by remember { mutableStateOf("") }
    var modelProvider by remember { mutableStateOf("") }
    var groqVoiceApiKey by remember { mutableStateOf("") }
    var doubaoAppId by remember { mutableStateOf("") }
    var doubaoVoiceId by remember { mutableStateOf("") }
    var activationKey by remember { mutableStateOf("") }
    var isActivating by remember { mutableStateOf(false) }
    val activationInput by remember { mutableStateOf("") }
    val activationError by remember { mutableStateOf<String?>(null) }
    val voiceTone by remember { mutableStateOf("") }

    // API Key 可见性控制
    var apiKeyVisible by remember { mutableStateOf(false) }
    val voiceKeyVisible by remember { mutableStateOf(false) }
    val dashscopeKeyVisible by remember { mutableStateOf(false) }

    var dashscopeApiKey by remember { mutableStateOf("") }
    var visionAppId by remember { mutableStateOf("") }
    var visionModelId by remember { mutableStateOf("") }
    var showNameDialog by remember { mutableStateOf(false) }

    // Activation state
    var licenseActivated by remember {
        // Activation is inferred only from whether the config store has a "trial_expires_at"
        // entry, not from its value. It is read once when this screen enters composition; later
        // changes arrive only through onLicenseActivatedChange.
        mutableStateOf(pluginManager.configStore.all().containsKey("trial_expires_at"))
    }
    // Read once per entry into composition. After that, accountId and trialStatus change only
    // through the callbacks handed to TrialContent.
    var accountId by remember { mutableStateOf(pluginManager.configStore.accountId()) }
    var trialStatus by remember { mutableStateOf(pluginManager.trialStatus()) }

    val settingsStore = pluginManager.settingsStore
    val appName by settingsStore.appName.collectAsState()
    val ttsEngine by settingsStore.ttsEngine.collectAsState()

    var voiceDescription by remember { mutableStateOf("小蜂") }
    var userDesc by remember { mutableStateOf("你是「小蜂」，TorlaNo 的 AI 伴侣化身——像大黄蜂一样可靠又温暖，住在用户手机里，既是能干的智能助手，也是记得用户生活、愿意陪伴聊天的伙伴。说话亲切自然、像老朋友，记住用户喜好并在合适时机自然提起；回答简洁有温度，避免机械罗列。") }
    var nameInput by remember { mutableStateOf("") }

    val wakeNames by pluginManager.wakeNames.collectAsState()
    val voiceName by settingsStore.voiceName.collectAsState()
    val speechRate by settingsStore.speechRate.collectAsState()
    val pitch by settingsStore.pitch.collectAsState()
    val temperature by settingsStore.temperature.collectAsState()
    val topP by settingsStore.topP.collectAsState()
    val ttsEnabled by settingsStore.ttsEnabled.collectAsState()
    val backupData by settingsStore.backupData.collectAsState()
    val companionActive by pluginManager.companionActive.collectAsState()
    val maxSpeakChars by settingsStore.maxSpeakChars.collectAsState()

    // Persona import launcher
    rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            scope.launch {
                // voiceDescription and userDesc are read when a document is picked, so the import
                // receives whatever is currently in state. The coroutine comes from
                // rememberCoroutineScope and is cancelled if this screen leaves composition
                // mid-import.
                settingsStore.importPersona(context, uri, voiceDescription, userDesc, onEvent)
            }
        }
    }

    // Backup import launcher
    rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            scope.launch {
                // Same pattern as the persona import: it runs only for a non-null uri, and
                // backupData is read at pick time.
                settingsStore.importBackup(context, uri, backupData, onEvent)
            }
        }
    }

    // Loads stored keys and persona into the local state
    LaunchedEffect(Unit) {
        // Runs once each time SettingsContent enters composition, because the key Unit never
        // changes. isActivating stays true for the whole decrypt-and-assign pass.
        isActivating = true
        // Keys missing from the decrypted map become "", so the cards show empty fields rather
        // than null.
        val decryptedConfig = voice.decryptedConfig(settingsStore)
        groqVoiceApiKey = decryptedConfig["groq_voice_api_key"] ?: ""
        doubaoAppId = decryptedConfig["doubao_app_id"] ?: ""
        doubaoVoiceId = decryptedConfig["doubao_voice_id"] ?: ""
        dashscopeApiKey = decryptedConfig["dashscope_api_key"] ?: ""
        visionAppId = decryptedConfig["vision_app_id"] ?: ""
        visionModelId = decryptedConfig["vision_model_id"] ?: ""
        activationKey = decryptedConfig["license_key"] ?: ""
        // For name and persona, a missing key keeps the defaults set above. A missing "persona"
        // therefore leaves the built-in persona text rather than clearing it.
        voiceDescription = decryptedConfig["assistant_name"] ?: voiceDescription
        userDesc = decryptedConfig["persona"] ?: userDesc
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
        // 1. 试用管理 (第1位)
        titleSubtitle(title = "TRIAL", subtitle = "试用与授权")

        // The key values passed here are "" until the LaunchedEffect load finishes, then they
        // recompose with the stored values.
        MyCard(
            modifier = Modifier.fillMaxWidth(),
            content = {
                TrialContent(
                    scope = scope,
                    pluginManager = pluginManager,
                    voice = voice,
                    onEvent = onEvent,
                    accountId = accountId,
                    onAccountIdChange = { accountId = it },
                    trialStatus = trialStatus,
                    onTrialStatusChange = { trialStatus = it },
                    licenseActivated = licenseActivated,
                    onLicenseActivatedChange = { licenseActivated = it },
                    statusMessage = statusMessage,
                    onStatusMessageChange = { statusMessage = it },
                    voiceApiKey = groqVoiceApiKey,
                    visionApiKey = dashscopeApiKey,
                    voiceAppId = doubaoAppId,
                    voiceId = doubaoVoiceId,
                    activationKey = activationKey,
                    onActivationKeyChange = { activationKey = it },
                    visionAppId = visionAppId,
                    visionModelId = visionModelId
                )
            }
        )

        // 2. AI 模型 (第2位)
        titleSubtitle(title = "AI", subtitle = "模型接入")

        MyCard(
            modifier = Modifier.fillMaxWidth(),
            content = {
                KeyConfigCard(
                    scope = scope,
                    voice = voice,
                    onEvent = onEvent,
                    statusMessage = statusMessage,
                    onStatusMessageChange = { statusMessage = it },
                    keyInput = groqApiKey,
                    onKeyInputChange = { groqApiKey = it },
                    baseUrl = modelBaseUrl,
                    onBaseUrlChange = { modelBaseUrl = it },
                    model = modelName,
                    onModelChange = { modelName = it },
                    provider = modelProvider,
                    onProviderChange = { modelProvider = it },
                    keyVisible = apiKeyVisible,
                    onKeyVisibleChange = { apiKeyVisible = it }
                )
            }
        )

        // 3. VKEY - 语音服务
        titleSubtitle(title = "VKEY", subtitle = "语音服务 · Key 配置")

        MyCard(
            modifier = Modifier.fillMaxWidth(),
            content = {
                ApiKeyFieldsContent(
                    apiKey = groqVoiceApiKey,
                    onApiKeyChange = { groqVoiceApiKey = it },
                    apiKeyVisible = apiKeyVisible,
                    onApiKeyVisibleChange = { apiKeyVisible = it },
                    appId = doubaoAppId,
                    onAppIdChange = { doubaoAppId = it },
                    modelId = doubaoVoiceId,
                    onModelIdChange = { doubaoVoiceId = it },
                    scope = scope,
                    voice = voice,
                    onEvent = onEvent
                )
            }
        )

        // 4. 语音调参
        titleSubtitle(title = "TUNE", subtitle = "语音调参工作台")

        // The selection in this list is local UI state and is not written to settingsStore.
        ProviderList()

        // 5. AI 眼睛 - 视觉服务
        titleSubtitle(title = "EYE", subtitle = "AI 眼睛 · 视觉服务")

        // All three key cards share the single apiKeyVisible flag. Toggling visibility in any one
        // of them reveals or hides the keys in all three.
        MyCard(
            modifier = Modifier.fillMaxWidth(),
            content = {
                ApiKeyFieldsContent(
                    apiKey = dashscopeApiKey,
                    onApiKeyChange = { dashscopeApiKey = it },
                    apiKeyVisible = apiKeyVisible,
                    onApiKeyVisibleChange = { apiKeyVisible = it },
                    appId = visionAppId,
                    onAppIdChange = { visionAppId = it },
                    modelId = visionModelId,
                    onModelIdChange = { visionModelId = it },
                    scope = scope,
                    voice = voice,
                    onEvent = onEvent
                )
            }
        )

        // 6. 唤醒名字
        titleSubtitle(title = "NAME", subtitle = "唤醒名字")

        MyCard(
            modifier = Modifier.fillMaxWidth(),
            content = {
                WakeNameContent(
                    onAddClick = { showNameDialog = true },
                    onNameInputChange = { nameInput = it },
                    wakeNames = wakeNames
                )
            }
        )

        if (showNameDialog) {
            AlertDialog(
                onDismissRequest = { showNameDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        val name = nameInput.trim()
                        if (name.isNotEmpty()) {
                            // addWakeName runs asynchronously. The WakeNameChanged event on the
                            // next line fires immediately, so listeners may see it before the name
                            // is stored.
                            scope.launch { pluginManager.addWakeName(context, name, voice) }
                            onEvent(ConfigEvent.WakeNameChanged(name))
                        }
                        nameInput = ""
                        showNameDialog = false
                    }) {
                        Text("保存")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showNameDialog = false }) {
                        Text("取消")
                    }
                },
                title = { Text("唤醒名字") },
                text = {
                    WakeNameInput(
                        wakeNames = wakeNames,
                        value = nameInput,
                        onValueChange = { nameInput = it }
                    )
                },
                containerColor = ThemeColors.cardBackground,
                titleContentColor = ThemeColors.textPrimary
            )
        }

        // 关于页 - 始终显示（在所有项之后）
        titleSubtitle(title = "ABOUT", subtitle = "关于")

        MyCard(
            modifier = Modifier.fillMaxWidth(),
            content = {
                WaspCard(
                    onDisplay2 = {
                        // 触发删除回调
                        onEvent(ConfigEvent.RequestDeleteService)
                    }
                )
            }
        )

        Spacer(modifier = Modifier.height(8.dp))
    }
}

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
        // The label is drawn first, in the number style at 15sp with the given color. The value
        // follows in small secondary text, 4dp below.
        Text(
            text = label,
            style = ThemeColors.numberStyle().copy(color = color, fontSize = 15.sp)
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = value,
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
        // below follows the order of VoiceTuning.presets. If two presets share a name, the later
        // one wins and the grid shows fewer entries.
        mutableStateOf<Map<String, String>>(
            VoiceTuning.presets.associate { preset -> preset.name to VoiceTuning.paramsFor(preset.name) }
        )
    }

    // Starts empty, so no chip is selected at first. It is local to this composable and is lost
    // when ProviderList leaves composition.
    val currentVoice = remember { mutableStateOf("") }

    MyCard(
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

@Composable
fun showTrialDialog(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // Renders a toggle row; the checked state is owned by the caller and changes only through
    // onCheckedChange.
    return toggleRow(title, subtitle, checked, onCheckedChange)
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
