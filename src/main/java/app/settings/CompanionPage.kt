@file:JvmName("CompanionComposablesKt")
@file:JvmMultifileClass

package app.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.plugin.PluginManager
import kotlinx.coroutines.flow.StateFlow

// Moved here from AppTheme.kt so that the theme helpers there build without the container.
// ===== 应用内伴侣 =====
@Composable
fun CompanionPage(
    container: PluginManager,
    onToast: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val c = container.companion
    val isConnected by container.isConnected.collectAsState()

    // Default name and persona, kept only until loadSettings fills in the saved values.
    val personaName = remember { mutableStateOf("小蜂") }
    val personaPrompt = remember {
        mutableStateOf("你是「小蜂」，TorlaNo 的 AI 伴侣化身——像大黄蜂一样可靠又温暖，住在用户手机里，既是能干的智能助手，也是记得用户生活、愿意陪伴聊天的伙伴。说话亲切自然、像老朋友，记住用户喜好并在合适时机自然提起；回答简洁有温度，避免机械罗列。")
    }

    // The page's states follow the companion manager's flows; the jobs change the manager and the
    // page shows the result.
    val skinEnabled = c.enabled.asMutableState()
    val skins = c.skins.asMutableState()
    val activeSkin = c.activeSkin.asMutableState()
    val roles = c.roles.asMutableState()
    val activeRoleId = c.activeRoleId.asMutableState()
    val memoryIsolated = c.dedicatedMemory.asMutableState()
    val proactiveEnabled = c.proactiveOn.asMutableState()
    val proactiveInterval = c.proactiveHours.asMutableState()
    val notifyEnabled = c.proactiveNotif.asMutableState()
    val bubbleEnabled = c.proactiveBig.asMutableState()
    val voiceEnabled = c.proactiveVoice.asMutableState()

    // 读取已保存的伴侣名称与人设
    LaunchedEffect(Unit) {
        runCatching { c.loadSettings() }
        personaName.value = c.profile.value.name
        personaPrompt.value = c.profile.value.persona
    }

    // Adding a skin from an image (MimeTypePicker 0 -> ImageUploadHandler -> addSkin).
    val skinLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        ImageUploadHandler(scope, onToast, c, ctx, skins, 0).invoke(uri)
    }
    // Importing a role pack zip (MimeTypePicker 1 -> ImagePickedHandler -> importRole).
    val roleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        ImagePickedHandler(scope, c, onToast, ctx, personaName, personaPrompt, 0).invoke(uri)
    }

    Column(modifier = Modifier.fillMaxWidth().padding(4.dp)) {
        // Both branches show the same section title; only the card body changes with the
        // connection state.
        if (isConnected) {
            SectionTitle("COMPANION", "AI 伴侣皮肤", null)
            SettingsCard(Modifier.fillMaxWidth(), null) {
                WaspCardContent(
                    scope = scope,
                    vm = c,
                    repo = container.memoryEngine,
                    onAction = onToast,
                    proactiveInterval = proactiveInterval,
                    notifyEnabled = notifyEnabled,
                    bubbleEnabled = bubbleEnabled,
                    voiceEnabled = voiceEnabled,
                    proactiveEnabled = proactiveEnabled,
                    skinEnabled = skinEnabled,
                    companionName = personaName,
                    personaPrompt = personaPrompt,
                    pickSkinImage = { MimeTypePicker(skinLauncher, 0).invoke() },
                    skins = skins,
                    currentSkinId = activeSkin,
                    roles = roles,
                    activeRoleId = activeRoleId,
                    importRolePack = { MimeTypePicker(roleLauncher, 1).invoke() },
                    memoryIsolated = memoryIsolated,
                )
            }
        } else {
            SectionTitle("COMPANION", "AI 伴侣皮肤", null)
            SettingsCard(Modifier.fillMaxWidth(), null) {
                AppMemberEmptyHint()
            }
        }
    }
}

/** A local state that follows this flow (the jobs read and write the local state, the manager updates the flow). */
@Composable
private fun <T> StateFlow<T>.asMutableState(): MutableState<T> {
    val state = remember(this) { mutableStateOf(value) }
    LaunchedEffect(this) { collect { state.value = it } }
    return state
}
