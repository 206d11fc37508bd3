package app.login

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.onboarding.AgeSection
import app.theme.ThemeColors

/**
 * Profile step: how to address the user, basic details, personality, speaking style and daily
 * rhythm. Sets go straight to multi-select chips, and single strings go through singletonSet.
 * Each value sits beside the handler that changes it: the age goes to the slider, the gender to
 * the gender chips, the sleep type to the sleepTypes chips and the work schedules to the
 * workSchedules chips.
 */
class BasicInfoSection(
    val addressName: String,
    val onAddressNameChange: (String) -> Unit,
    val age: Int,
    val onAgeChange: (Int) -> Unit,
    val gender: String,
    val onGenderChange: (String) -> Unit,
    val personalityTraits: Set<String>,
    val onPersonalityChange: (String) -> Unit,
    val speakingStyles: Set<String>,
    val onSpeakingStyleChange: (String) -> Unit,
    val rhythmPreference: String,
    val onRhythmChange: (String) -> Unit,
    val workSchedules: Set<String>,
    val onWorkScheduleChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        AgeSection.LabeledTextField("你希望我怎么称呼你", addressName, onAddressNameChange, "例如：主人 / 张哥")
        AgeSection.StepLabel("基本情况")
        AgeSection.ageSlider(age, onAgeChange)
        AgeSection.AgentChipGroups(PersonaOptions.genders as List<String>, AgeSection.singletonSet(gender), onGenderChange)
        AgeSection.StepLabel("性格")
        AgeSection.AgentChipGroups(PersonaOptions.personalityTraits as List<String>, personalityTraits, onPersonalityChange)
        AgeSection.StepLabel("希望我怎么跟你说话")
        AgeSection.AgentChipGroups(PersonaOptions.replyStyles as List<String>, speakingStyles, onSpeakingStyleChange)
        // Only this hint takes its color from ThemeColors.accent. That sets apart the note that
        // every replyStyles pick is treated as a hard rule.
        Text("这组影响最大 —— 选中的每一条我都会当成硬规矩遵守。", color = ThemeColors.accent.copy(alpha = 0.85f), style = MaterialTheme.typography.labelSmall)
        AgeSection.StepLabel("作息与节奏")
        // rhythmPreference is single-choice; a value not in sleepTypes leaves no chip selected.
        AgeSection.AgentChipGroups(PersonaOptions.sleepTypes as List<String>, AgeSection.singletonSet(rhythmPreference), onRhythmChange)
        // The workSchedules chips are multi-select.
        AgeSection.AgentChipGroups(PersonaOptions.workSchedules as List<String>, workSchedules, onWorkScheduleChange)
        Text("知道我什么时候忙，我才分得清该不该主动找你。", color = ThemeColors.textSecondary, style = MaterialTheme.typography.labelSmall)
    }
}
