/*
 * Renders a settings form from a skill manifest's config items, reading each item's current value
 * from the shared values map by its key. The item's type picks the widget: a FlowRow filled by
 * PaymentPanelContent for select, a switch, a slider for range, and a text field for anything
 * else. Two extra sections then depend on deviceType. The "mihome" section has bind and refresh
 * buttons that share statusMessage. The "brain-evolver" section has export and import buttons,
 * each handed its own activity-result launcher, and reports through backupMsg.
 */
package app.backup

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.hotspot.ui.DeferredAction
import app.plugin.PluginManager
import app.settings.LaunchBindingTask
import app.settings.MimeTypePicker
import app.settings.PaymentPanelContent
import app.skill.SkillManifest
import app.startup.ActionFunction
import app.theme.ThemeColors
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BindScreen(
    verticalPadding: Dp,
    form: SkillManifest,
    deviceType: String,
    values: MutableState<Map<String, String>>,
    statusMessage: MutableState<String>,
    scope: CoroutineScope,
    api: PluginManager,
    context: Context,
    backupMsg: MutableState<String>,
    exportLauncher: ActivityResultLauncher<String>,
    importLauncher: ActivityResultLauncher<Array<String>>,
) {
    // verticalScroll lets the whole form scroll when the config list and extra sections are taller
    // than the screen, and verticalPadding is applied only at the top and bottom.
    Column(modifier = Modifier.padding(vertical = verticalPadding).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
      // Items render in manifest order, and any type that matches no branch, including "text",
      // falls through to the text-field branch.
      form.config.forEach { item ->
        when (item.type) {
          "select" -> {
            Text(item.label, style = MaterialTheme.typography.labelSmall, color = ThemeColors.textSecondary)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
              PaymentPanelContent(item, values, 2)()
            }
          }
          "switch" -> {
            // A switch is on unless its value, stored or default, is exactly "0". A missing key
            // with default "0" shows off, while "1" or "false" both show on.
            val checked = (values.value[item.key] ?: item.defaultValue) != "0"
            // The whole row is clickable, so tapping the label toggles as well, and
            // ToggleOptionAction receives the checked state computed above.
            Row(modifier = Modifier.fillMaxWidth().clickable(onClick = ToggleOptionAction(item, checked, values)), verticalAlignment = Alignment.CenterVertically) {
              Text(item.label, style = MaterialTheme.typography.bodySmall, color = ThemeColors.textPrimary, modifier = Modifier.weight(1f))
              Switch(checked = checked, onCheckedChange = ConfigValueSetter(item, values, 1),
                     colors = SwitchDefaults.colors(uncheckedThumbColor = ThemeColors.textSecondary, uncheckedTrackColor = ThemeColors.surface, checkedThumbColor = ThemeColors.accent, checkedTrackColor = ThemeColors.accent.copy(alpha=0.4f)))
            }
          }
          "range" -> {
            // The label shows the raw stored or default string, so it can differ from the slider
            // position when that string is not a number.
            Text("${item.label}：${values.value[item.key] ?: item.defaultValue}", style = MaterialTheme.typography.labelSmall, color = ThemeColors.textPrimary)
            // Falls back from the stored value to the default and then to zero. Stored "abc" with
            // default "30" gives 30f, and if neither parses the slider sits at 0f.
            val f = (values.value[item.key]?.toFloatOrNull() ?: item.defaultValue.toFloatOrNull() ?: 0f)
            // The range is fixed at 0 to 100 for every range item, whatever its default.
            Slider(value = f, onValueChange = ConfigValueSetter(item, values, 0),
                   valueRange = 0f..100f, colors = SliderDefaults.colors(
                       thumbColor = ThemeColors.accent, activeTrackColor = ThemeColors.accent, inactiveTrackColor = ThemeColors.surface))
          }
          else -> { // text / password
            // Unlike switch and range, a text field shows nothing when no value is stored, rather
            // than item.defaultValue.
            val raw = values.value[item.key] ?: ""
            val transformation = if (item.type == "password") PasswordVisualTransformation() else VisualTransformation.None
            OutlinedTextField(value = raw, onValueChange = ConfigValueSetter(item, values, 2), label = { Text(item.label) },
                visualTransformation = transformation, modifier = Modifier.fillMaxWidth(), singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = ThemeColors.textPrimary, unfocusedTextColor = ThemeColors.textPrimary,
                    focusedContainerColor = ThemeColors.surface, unfocusedContainerColor = ThemeColors.surface, cursorColor = ThemeColors.accent,
                    focusedBorderColor = ThemeColors.highlight, unfocusedBorderColor = ThemeColors.outline))
          }
        }
      }

      // 米家家庭网关：绑定 / 刷新按钮
      if (deviceType == "mihome") {
        Text("米家家庭网关", style = MaterialTheme.typography.titleSmall, color = ThemeColors.accent)
        Text("每个 Helio 账号绑定自己的米家网关。点下方按钮后扫码登录你家的米家账号，AI 只能看到你自己的设备。", style = MaterialTheme.typography.bodySmall, color = ThemeColors.textSecondary)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // LaunchBindingTask is built once per composition and wrapped in a lambda that calls
            // invoke and then returns Unit, so its result is discarded and the lambda fits
            // onClick.
            Button(
                onClick = LaunchBindingTask(scope, statusMessage, api, context, 5).let { task -> { task.invoke(); Unit } },
                modifier = Modifier.weight(1f)
            )
            {
                Text("绑定米家账号", style = MaterialTheme.typography.bodySmall)
            }
            // ActionFunction is passed directly as the click handler and shares scope, api and
            // statusMessage with the bind button.
            Button(
                onClick = ActionFunction(8, scope, api, statusMessage),
                modifier = Modifier.weight(1f)
            )
            {
                Text("刷新状态", style = MaterialTheme.typography.bodySmall)
            }
        }
        // The status line appears only once statusMessage holds text.
        if (statusMessage.value.isNotEmpty()) {
            Text(statusMessage.value, style = MaterialTheme.typography.bodySmall, color = ThemeColors.highlight)
        }
      }

      // 🔧 超级大脑备份 / 恢复
      if (deviceType == "brain-evolver") {
          // This section shows only for "brain-evolver", and a deviceType that matches neither
          // section shows just the form fields.
          Text("超级大脑备份 / 恢复（记忆·规则·进化不随开关丢失，仅卸载清除）", style = MaterialTheme.typography.titleSmall, color = ThemeColors.accent)
          Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Unlike the import button, a new DeferredAction is created on every click and invoked
            // at once with the export launcher and backupMsg.
            Button(
                onClick = { DeferredAction(exportLauncher, 9, backupMsg)() },
                modifier = Modifier.weight(1f)
            )
            {
                Text("📤 导出备份", style = MaterialTheme.typography.bodySmall)
            }
            // MimeTypePicker is built once per composition around the import launcher, and the
            // wrapping lambda makes the click return Unit.
            Button(
                onClick = MimeTypePicker(importLauncher, 2).let { pick -> { pick.invoke(); Unit } },
                modifier = Modifier.weight(1f)
            )
            {
                Text("📥 恢复备份", style = MaterialTheme.typography.bodySmall)
            }
          }
          if (backupMsg.value.isNotEmpty()) Text(backupMsg.value, style = MaterialTheme.typography.bodySmall, color = ThemeColors.highlight)
      }
    }
}
