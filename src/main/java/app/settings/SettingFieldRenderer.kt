package app.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.theme.ThemeColors

/**
 * Kotlin twin of SettingFieldRenderer.java (which calls material3 Text under its mangled JVM name):
 * one renderer per label, the index fixed at construction selects the text. FieldComposables and
 * SettingsComposables wrap the shared ITEM_n instances.
 */
class SettingFieldRenderer(private val index: Int) {

    /** Indices 0–21 have their own case; 22, any larger value and any negative value reach the default branch. */
    @Composable
    operator fun invoke() {
        when (index) {
            0 -> Text("手机号")
            1 -> Text("验证码")
            2 -> Text("密码")
            3 -> Text("语音 API Key")
            4 -> Text("ASR 资源 ID")
            5 -> Text("TTS 资源 ID")
            6 -> Text("视觉 API Key（如通义/豆包/OpenAI）")
            7 -> Text("视觉模型（默认 qwen-vl-plus）")
            8 -> Text("兼容端点（默认 dashscope.aliyuncs.com/compatible-mode/v1）")
            // Unlike the plain cases, this one passes ThemeColors.titleColor and a style.
            9 -> Text("更改唤醒名字", color = ThemeColors.titleColor, style = MaterialTheme.typography.titleMedium)
            10 -> Text("新名字（默认 TorlaNo）")
            11 -> Text("https://platform.example")
            12 -> Text("平台手机号")
            // Same text as case 2 but a separate index.
            13 -> Text("密码")
            14 -> Text("问平台客服…")
            15 -> Text("自定义", color = ThemeColors.labelColor, style = MaterialTheme.typography.labelSmall)
            16 -> Text("伴侣名字（默认 小蜂）")
            17 -> Text("角色人设（影响语气与陪伴方式）")
            18 -> Text("兑换金额（元）")
            19 -> Text("服务商（deepseek / qwen / zhipu）")
            20 -> Text("模型 API Key")
            21 -> Text("模型名（如 deepseek-chat）")
            else -> Text("网关地址（可留空用默认）")
        }
    }

    companion object {
        @JvmField val ITEM_0 = SettingFieldRenderer(0)
        @JvmField val ITEM_1 = SettingFieldRenderer(1)
        @JvmField val ITEM_2 = SettingFieldRenderer(2)
        @JvmField val ITEM_3 = SettingFieldRenderer(3)
        @JvmField val ITEM_4 = SettingFieldRenderer(4)
        @JvmField val ITEM_5 = SettingFieldRenderer(5)
        @JvmField val ITEM_6 = SettingFieldRenderer(6)
        @JvmField val ITEM_7 = SettingFieldRenderer(7)
        @JvmField val ITEM_8 = SettingFieldRenderer(8)
        @JvmField val ITEM_9 = SettingFieldRenderer(9)
        @JvmField val ITEM_10 = SettingFieldRenderer(10)
        @JvmField val ITEM_11 = SettingFieldRenderer(11)
        @JvmField val ITEM_12 = SettingFieldRenderer(12)
        @JvmField val ITEM_13 = SettingFieldRenderer(13)
        @JvmField val ITEM_14 = SettingFieldRenderer(14)
        @JvmField val ITEM_15 = SettingFieldRenderer(15)
        @JvmField val ITEM_16 = SettingFieldRenderer(16)
        @JvmField val ITEM_17 = SettingFieldRenderer(17)
        @JvmField val ITEM_18 = SettingFieldRenderer(18)
        @JvmField val ITEM_19 = SettingFieldRenderer(19)
        @JvmField val ITEM_20 = SettingFieldRenderer(20)
        @JvmField val ITEM_21 = SettingFieldRenderer(21)
        @JvmField val ITEM_22 = SettingFieldRenderer(22)
    }
}
