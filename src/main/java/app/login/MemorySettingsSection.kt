package app.login

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.onboarding.AgeSection
import app.theme.ThemeColors

/**
 * Memory step: topics to remember, three independent switches, and the level of detail. Only
 * memoryNote is single-choice, and singletonSet wraps it for the chip group.
 */
class MemorySettingsSection(
    val memoryItems: Set<String>,
    val onMemoryItemsChange: (String) -> Unit,
    val rememberLongTerm: Boolean,
    val onRememberLongTermChange: (Boolean) -> Unit,
    val reviewEnabled: Boolean,
    val onReviewChange: (Boolean) -> Unit,
    val privacyOnly: Boolean,
    val onPrivacyChange: (Boolean) -> Unit,
    val memoryNote: String,
    val onMemoryNoteChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        AgeSection.StepLabel("希望我长期记住")
        // memoryItems is multi-select over habitTags; an empty set selects nothing.
        AgeSection.AgentChipGroups(PersonaOptions.habitTags as List<String>, memoryItems, onMemoryItemsChange)
        Text("只记你选中的方向，其余的不主动打听。", color = ThemeColors.textSecondary, style = MaterialTheme.typography.labelSmall)
        AgeSection.StepLabel("怎么记")
        // Each row binds one boolean to its own handler, so any mix of the three switches can be
        // on.
        AgeSection.TitledOptionRow("主动记录", "发现新的习惯或偏好就直接记下，不用你说「记住这个」", rememberLongTerm, onRememberLongTermChange)
        AgeSection.TitledOptionRow("定期复盘", "每天整理一次要点，睡前可以让我讲给你听", reviewEnabled, onReviewChange)
        // The row text says sensitive content stays on the device. This section only passes
        // privacyOnly and its handler on, so keeping that promise falls to the code that reads the
        // flag.
        AgeSection.TitledOptionRow("敏感保护", "健康、财务、情感等敏感内容只存本地，不上传", privacyOnly, onPrivacyChange)
        AgeSection.StepLabel("记多细")
        AgeSection.AgentChipGroups(PersonaOptions.verbosityLevels as List<String>, AgeSection.singletonSet(memoryNote), onMemoryNoteChange)
    }
}
