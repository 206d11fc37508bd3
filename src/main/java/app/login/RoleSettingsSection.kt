package app.login

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.onboarding.AgeSection
import app.theme.ThemeColors

/**
 * Persona step: nickname, uses, role, relationship and proactivity. Single-choice strings are
 * wrapped by singletonSet so they can share the multi-select chip group.
 */
class RoleSettingsSection(
    val nickname: String,
    val onNicknameChange: (String) -> Unit,
    val roles: Set<String>,
    val onRolesChange: (String) -> Unit,
    val role: String,
    val onRoleChange: (String) -> Unit,
    val relationship: String,
    val onRelationshipChange: (String) -> Unit,
    val proactivity: String,
    val onProactivityChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        val assistantNames = PersonaOptions.assistantNames as List<String>
        // A nickname outside assistantNames matches no chip, so no chip shows as selected.
        val selectedNames = AgeSection.singletonSet(nickname)
        // Remembered selection callback, rebuilt when the change handler changes.
        val onNameSelected = remember(onNicknameChange) { { name: String -> onNicknameChange(name) } }
        AgeSection.AgentNameSection(assistantNames, selectedNames, onNameSelected)
        // The text field shows the nickname only when it is not a preset name, so choosing a
        // preset leaves the box empty. The field writes through onNicknameChange directly.
        AgeSection.LabeledTextField("自定义名称", if (!assistantNames.contains(nickname)) nickname else "", onNicknameChange, "留空则用 TorlaNo")
        val hintColor = ThemeColors.textSecondary
        val hintStyle = MaterialTheme.typography.labelSmall
        Text("起名后喊这个名字就能唤醒我。", color = hintColor, style = hintStyle)
        AgeSection.StepLabel("主要用途")
        // The hint below says earlier picks get priority, so the order inside roles matters to
        // the code that reads it.
        AgeSection.AgentChipGroups(PersonaOptions.companionRoles as List<String>, roles, onRolesChange)
        Text("选多个我会兼顾；排在前面的我优先照顾。", color = hintColor, style = hintStyle)
        AgeSection.StepLabel("角色定位")
        // Role choices are an inline list of four, not taken from PersonaOptions. The role must
        // equal one of them exactly to show as selected.
        AgeSection.AgentChipGroups(listOf("研究与合作", "交易代理", "学习助手", "情感陪伴"), AgeSection.singletonSet(role), onRoleChange)
        AgeSection.StepLabel("关系定位")
        // relationship and proactivity follow the same single-choice pattern. An empty or unknown
        // value leaves no chip selected.
        AgeSection.AgentChipGroups(PersonaOptions.relationshipTypes as List<String>, AgeSection.singletonSet(relationship), onRelationshipChange)
        Text("决定我说话的语气亲疏 —— 是平等闲聊，还是简洁执行。", color = hintColor, style = hintStyle)
        AgeSection.StepLabel("主动程度")
        AgeSection.AgentChipGroups(PersonaOptions.proactivenessLevels as List<String>, AgeSection.singletonSet(proactivity), onProactivityChange)
        Text("选「不要主动」我就只在你开口时才回话。", color = hintColor, style = hintStyle)
    }
}
