/*
 * Holds ready-made composable lambdas for settings-screen button labels, plus a hint card shown
 * when the skin plugin is missing. Each label is a RowScope lambda, so it can be passed as the
 * content slot of a Material button. The hint is a ColumnScope lambda for a card body. All fields
 * are stateless values kept on the object, and @JvmField exposes them to Java as static fields.
 */
package app.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.theme.accent
import app.theme.muted

/** 设置页按钮文字与插件提示卡片的可组合内容 */
object SkinSettingsButtonContent {

@JvmField val saveVisualConfig: @Composable RowScope.() -> Unit = { Text("保存视觉配置") }

/**
 * Labels without an explicit color inherit the content color that the enclosing button provides;
 * this one and cancelButton set their own colors, accent and muted.
 */
@JvmField val saveTextButton: @Composable RowScope.() -> Unit = { Text("保存", color = accent) }

@JvmField val cancelButton: @Composable RowScope.() -> Unit = { Text("取消", color = muted) }

/**
 * This renders the same text as saveDialog, just as restoreDefaultSecondary matches
 * restoreDefault.
 */
@JvmField val saveSecondary: @Composable RowScope.() -> Unit = { Text("保存") }

@JvmField val restoreDefaultSecondary: @Composable RowScope.() -> Unit = { Text("恢复默认") }

@JvmField val saveModelConfig: @Composable RowScope.() -> Unit = { Text("保存模型配置") }

@JvmField val saveVoiceKey: @Composable RowScope.() -> Unit = { Text("保存语音 Key") }

@JvmField val downloadOfficialPack: @Composable RowScope.() -> Unit = { Text("下载官方能量体包") }

@JvmField val restoreWaspDefault: @Composable RowScope.() -> Unit = { Text("恢复默认（TorlaNo）") }

@JvmField val deleteCurrentSkin: @Composable RowScope.() -> Unit = { Text("删除当前皮肤") }

@JvmField val saveAsRole: @Composable RowScope.() -> Unit = { Text("另存为角色") }

@JvmField val importRolePack: @Composable RowScope.() -> Unit = { Text("导入角色包") }

@JvmField val downloadOfficialRolePack: @Composable RowScope.() -> Unit = { Text("下载官方小爱角色包") }

@JvmField val saveDialog: @Composable RowScope.() -> Unit = { Text("保存") }

@JvmField val restoreDefault: @Composable RowScope.() -> Unit = { Text("恢复默认") }

/** 皮肤插件未安装时的卡片内容：引导到能力 → 插件市场 */
@JvmField val skinPluginInstallHint: @Composable ColumnScope.() -> Unit = {
    androidx.compose.foundation.layout.Column(
        modifier = androidx.compose.ui.Modifier.padding(14.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.Start,
    ) {
      // The two texts differ in color and typography: the explanation is muted bodySmall, and the
      // call to action below it is accent labelSmall.
      androidx.compose.material3.Text(
          "皮肤插件尚未安装/启用。安装后即可在「我的-设置-AI 伴侣皮肤」切换皮肤与角色。",
          color = muted,
          style = MaterialTheme.typography.bodySmall,
      )
      androidx.compose.material3.Text(
          "请到 能力 → 插件市场 安装「AI 伴侣皮肤」",
          color = accent,
          style = MaterialTheme.typography.labelSmall,
      )
    }
}
}
