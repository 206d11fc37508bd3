/*
 * Renders the companion settings card: skin chips, the role list, role save and import buttons,
 * memory and proactive-contact switches, name and persona fields, and save and reset buttons. The
 * caller owns every MutableState. This composable reads their values to draw, and hands the state
 * objects themselves to task objects. Those tasks are either started with scope.launch or called
 * at once with invoke(). The two text fields are the only places here that write state. Every
 * other change goes to those tasks, to vm, or to the caller's pickSkinImage and importRolePack
 * callbacks, and most tasks also get onAction.
 */
package app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import app.companion.CompanionManager
import app.companion.Role
import app.api.ApiClient
import app.companion.Skin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.theme.ThemeColors

// WaspCard 的内容：伴侣皮肤、角色库、记忆与主动联系设置
@Composable
fun ColumnScope.WaspCardContent(
    scope: CoroutineScope,
    vm: CompanionManager,
    repo: ApiClient,
    onAction: (String) -> Unit,
    proactiveInterval: MutableState<Int>,
    notifyEnabled: MutableState<Boolean>,
    bubbleEnabled: MutableState<Boolean>,
    voiceEnabled: MutableState<Boolean>,
    proactiveEnabled: MutableState<Boolean>,
    skinEnabled: MutableState<Boolean>,
    companionName: MutableState<String>,
    personaPrompt: MutableState<String>,
    pickSkinImage: () -> Unit,
    skins: MutableState<List<Skin>>,
    currentSkinId: MutableState<String>,
    roles: MutableState<List<Role>>,
    activeRoleId: MutableState<String>,
    importRolePack: () -> Unit,
    memoryIsolated: MutableState<Boolean>
) {
    // Every section sits in this one Column, so the 8.dp spacedBy gap is the only space between
    // sections; no Spacer is needed between them.
    Column(
        Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "把终端页的火种球换成会动的 AI 伴侣（默认小蜂），并按角色人设陪你说话。" +
                "语音识别、音色与模型后端仍全部使用 TorlaNo。",
            style = MaterialTheme.typography.bodySmall, color = ThemeColors.accent
        )
        // The switch shows skinEnabled.value, but the ActionCallback built here gets the name and
        // persona states and not skinEnabled.
        ToggleRow("启用伴侣皮肤", "开启后终端页的球替换为 AI 伴侣（同一状态机：倾听/思考/回答）",
            skinEnabled.value, ActionCallback(scope, vm, companionName, personaPrompt))
        // Each skin chip has weight 1f, so the chips split the leftover width equally. The
        // add-image box has no weight and keeps its own width at the end of the row.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is highlighted only when its id equals currentSkinId. If the current id
            // matches no listed skin, no chip is highlighted.
            skins.value.forEach { skin ->
                val sel = currentSkinId.value == skin.id
                // The Box is clipped before the background is drawn, so the rectangle is cut to
                // rounded corners. Padding comes after clickable, so the padded area also takes
                // taps.
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                        .background(if (sel) ThemeColors.primary else ThemeColors.chip, RectangleShape)
                        .clickable { scope.launch(block = LoadSpeechTokenJob(vm, skin, onAction)) }
                        .padding(vertical = 9.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // maxLines = 1 keeps every chip one line high even with long labels; the
                    // selected chip uses a fixed colour instead of the theme text colour.
                    Text(skin.label,
                        color = if (sel) Color(0xFF1B1F27) else ThemeColors.text,
                        maxLines = 1, style = MaterialTheme.typography.labelLarge)
                }
            }
            Box(
                Modifier.clip(RoundedCornerShape(10.dp))
                    .background(ThemeColors.chip, RectangleShape)
                    .clickable { pickSkinImage() }
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("+ 选图皮肤", style = MaterialTheme.typography.labelMedium, color = ThemeColors.accent)
            }
        }
        // The restore button is enabled only for a real custom skin id. For example, "skin_orb",
        // "" and "  " all disable it, and any other id enables it. The official-pack button calls
        // invoke() right inside the click handler, while the restore button runs its work inside
        // scope.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Official pack: owned or bought for 600 coins on the platform first (ScopedActionTask 0).
            Button(onClick = { ScopedActionTask(scope, repo, onAction, vm, 0).invoke() }, modifier = Modifier.weight(1f),
                content = SettingsComposables.downloadOfficialPackContent)
            // 默认火种球或尚未选皮肤时，没有可恢复的自定义皮肤
            Button(
                onClick = { scope.launch(block = ApiKeyLoader(vm, onAction, currentSkinId)) },
                modifier = Modifier.weight(1f),
                enabled = currentSkinId.value != "skin_orb" && !currentSkinId.value.isBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = ThemeColors.surface, contentColor = ThemeColors.text)
            ) {
                Text("恢复默认皮肤")
            }
        }
        // The heading is drawn in both cases; only the content below it switches between an empty
        // hint and the role rows.
        Text("角色库 · 点选即启用", style = MaterialTheme.typography.labelMedium, color = ThemeColors.accent)
        // The if/else chooses one branch: a single hint line when the list is empty, otherwise one
        // row per role, with the active one found by comparing ids.
        if (roles.value.isEmpty()) Text("暂无角色，点下方「另存为角色」或「导入角色包」创建",
            style = MaterialTheme.typography.labelSmall, color = ThemeColors.muted)
        else roles.value.forEach { rol ->
            val sel = activeRoleId.value == rol.id
            // A row tap passes the companionName and personaPrompt states themselves, not their
            // values, so the activation can write the role's name and persona back into the fields.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(if (sel) ThemeColors.accent.copy(alpha = 0.14f) else ThemeColors.surface)
                    .clickable { scope.launch(block = LoadVisionConfig(vm, rol, onAction, companionName, personaPrompt)) }
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f on the name fills the free width, which pushes the badge and the
                // delete label to the right edge.
                Text(rol.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium,
                    color = if (sel) ThemeColors.accent else ThemeColors.text)
                // Only the active role shows this badge. Other rows leave the space empty, and the
                // spacer still follows.
                if (sel) Text("启用中", style = MaterialTheme.typography.labelSmall, color = ThemeColors.success)
                // This fixed gap keeps the delete label apart from the name or badge in every row.
                Spacer(Modifier.width(8.dp))
                // This is a clickable nested inside the clickable row. Compose gives the tap to
                // the innermost clickable, so tapping delete never also activates the same role.
                Text("删除", Modifier.clickable { scope.launch(block = FetchVisionApiKey(vm, rol, onAction)) },
                    style = MaterialTheme.typography.labelSmall, color = ThemeColors.muted)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Of the three LoadTypefaceTask uses here, only this one gets the roles list state,
            // together with mode 0.
            Button(
                onClick = { LoadTypefaceTask(scope, vm, onAction, companionName, personaPrompt, roles, 0).invoke() },
                modifier = Modifier.weight(1f)
            ) {
                Text("另存为角色")
            }
            // importRolePack comes from the caller, so picking and reading the pack file happen
            // outside this composable.
            Button(onClick = { importRolePack() }, modifier = Modifier.weight(1f)) {
                Text("导入角色包")
            }
        }
        // Official role pack: owned or bought for 600 coins first (ScopedActionTask 1).
        Button(onClick = { ScopedActionTask(scope, repo, onAction, vm, 1).invoke() }, modifier = Modifier.fillMaxWidth(),
            content = SettingsComposables.downloadOfficialRolePackContent)
        // The switch shows memoryIsolated.value, which this function never writes. The new value
        // it is handed goes to PrivateMemoryToggleTask, and the switch moves only when something
        // else updates that state.
        ToggleRow("专属记忆命名空间", "开=该角色的记忆独立；关=与宿主共享长期记忆",
            memoryIsolated.value) { scope.launch(block = PrivateMemoryToggleTask(vm, it, onAction)) }
        // The subtitle reads the interval each time it recomposes; for example, a value of 4 gives
        // "约每 4 小时一次". The handler gets the interval and all three delivery states.
        ToggleRow("主动联系（会先来找你）",
            "约每 ${proactiveInterval.value} 小时一次，安静时生成一句人设话主动找你；夜间 23:00-07:00 不打扰",
            proactiveEnabled.value,
            { ToggleHandler(scope, vm, onAction, proactiveInterval, notifyEnabled, bubbleEnabled, voiceEnabled).invoke(it) })
        // The three delivery switches share ConfirmHandler. Each one passes the proactive states
        // and the other two delivery states, but never its own, and the last argument names the
        // channel: 0 for notification here.
        ToggleRow("送达：系统通知", "通知里出现它找你（点开回终端当开场）",
            notifyEnabled.value,
            { ConfirmHandler(scope, vm, proactiveEnabled, proactiveInterval, bubbleEnabled, voiceEnabled, 0).invoke(it) })
        // Channel 1 is the bubble; notifyEnabled and voiceEnabled are passed, and bubbleEnabled is
        // not.
        ToggleRow("送达：大屏气泡", "同时把这句话输出到大屏",
            bubbleEnabled.value,
            { ConfirmHandler(scope, vm, proactiveEnabled, proactiveInterval, notifyEnabled, voiceEnabled, 1).invoke(it) })
        // Channel 2 is voice; notifyEnabled and bubbleEnabled are passed, and voiceEnabled is not.
        ToggleRow("送达：语音来找我", "主动触发时前台播报这句话（说完它也听着你回应）",
            voiceEnabled.value,
            { ConfirmHandler(scope, vm, proactiveEnabled, proactiveInterval, notifyEnabled, bubbleEnabled, 2).invoke(it) })
        // Each keystroke is written straight into the caller's companionName state, so the role
        // and save tasks below read whatever is currently typed.
        OutlinedTextField(
            value = companionName.value,
            onValueChange = { companionName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("伴侣名字") },
            singleLine = true,
            colors = companionTextFieldColors()
        )
        // The field starts four lines tall and grows with the text up to eight lines; past that it
        // scrolls inside the field.
        OutlinedTextField(
            value = personaPrompt.value,
            onValueChange = { personaPrompt.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("人设提示") },
            maxLines = 8,
            minLines = 4,
            colors = companionTextFieldColors()
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Save uses the LoadTypefaceTask form with skinEnabled, name and persona and mode 1.
            // It differs from the save-as-role call only in the states it gets.
            Button(
                onClick = { LoadTypefaceTask(scope, vm, onAction, skinEnabled, companionName, personaPrompt, 1).invoke() },
                modifier = Modifier.weight(1f)
            ) {
                Text("保存")
            }
            // Reset uses the LoadTypefaceTask form with no mode number and a different argument
            // order. The surface colours mark it as secondary, like the restore-skin button.
            Button(
                onClick = { LoadTypefaceTask(scope, companionName, personaPrompt, vm, onAction, skinEnabled).invoke() },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = ThemeColors.surface, contentColor = ThemeColors.text)
            ) {
                Text("恢复默认")
            }
        }
    }
}
