package app.chat

/**
 * 一个 TTS 发音人预设。
 *
 * @property index   序号。
 * @property displayName 对外展示名。
 * @property speaker   传给后端 API 的 speaker id。
 * @property gender    性别。
 * @property style     风格标签。
 */
data class VoicePreset(
    val index: Int,
    val displayName: String,
    val speaker: String,
    val gender: String,
    val style: String,
)
