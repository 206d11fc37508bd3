/*
 * Emits the role step of a persona form: preset assistant-name chips plus a custom-name field,
 * then chip groups for use, role, relationship and proactivity, with hint lines between them. All
 * values and callbacks come from the constructor, and nickname drives both the name chips and the
 * custom field. The only object kept in the composer is the name-selection callback, which is
 * reused until composer.h reports onNicknameChange as changed.
 */
package app.login;

import H.l1_2;
import H.r1_2;
import H.s1_2;
import K.a1_2;
import K.q_2;
import S2.E;
import app.onboarding.AgeSection;
import f3.d_2;
import theme.ThemeColors;

import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class RoleSettingsSection implements d_2 {
    public final String nickname;
    public final Function1 onNicknameChange;
    public final Set roles;
    public final Function1 onRolesChange;
    public final String role;
    public final Function1 onRoleChange;
    public final String relationship;
    public final Function1 onRelationshipChange;
    public final String proactivity;
    public final Function1 onProactivityChange;

    public RoleSettingsSection(String nickname, Function1 onNicknameChange, Set roles, Function1 onRolesChange, String role, Function1 onRoleChange, String relationship, Function1 onRelationshipChange, String proactivity, Function1 onProactivityChange) {
        this.nickname = nickname;
        this.onNicknameChange = onNicknameChange;
        this.roles = roles;
        this.onRolesChange = onRolesChange;
        this.role = role;
        this.onRoleChange = onRoleChange;
        this.relationship = relationship;
        this.onRelationshipChange = onRelationshipChange;
        this.proactivity = proactivity;
        this.onProactivityChange = onProactivityChange;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        q_2 composer = (q_2) composerObj;
        // Skip when nothing changed and the composer allows skipping.
        if ((((Number) changedObj).intValue() & 3) == 2 && composer.E()) {
            composer.T();
        } else {
            List assistantNames = PersonaOptions.assistantNames;
            String nickname = this.nickname;
            // The nickname is wrapped as a one-element selection for the preset name chips.
            Set selectedNames = AgeSection.singletonSet(nickname);
            // Remembered selection callback, rebuilt when the change handler changes.
            composer.Z(-1768814105);
            Function1 onNicknameChange = this.onNicknameChange;
            boolean changed = composer.h(onNicknameChange);
            Object remembered = composer.O();
            // A new PersonaLambda(1, ...) is built only when h reports a change or O returns
            // K.m_2.a; otherwise the stored object is reused, so the chips get the same callback
            // instance between calls.
            if (changed || remembered == K.m_2.a) {
                remembered = new PersonaLambda(1, onNicknameChange);
                composer.j0(remembered);
            }
            Function1 onNameSelected = (Function1) remembered;
            composer.r(false);
            AgeSection.AgentNameSection(assistantNames, selectedNames, onNameSelected, composer, 3078);
            // The custom field shows only names outside the preset list: a nickname equal to a
            // preset entry shows as an empty string, and any other value shows as it is. Edits go
            // straight to onNicknameChange without the PersonaLambda wrapper, and the placeholder
            // says that a blank field falls back to a default name.
            AgeSection.LabeledTextField("自定义名称", !assistantNames.contains(nickname) ? nickname : "", this.onNicknameChange, "留空则用 TorlaNo", composer, 3078);
            // The color and typography lookup are read once and shared by the four hint lines
            // below.
            long hintColor = ThemeColors.textSecondary;
            a1_2 typographyLocal = s1_2.a;
            // Says that calling this name wakes the assistant.
            l1_2.b("起名后喊这个名字就能唤醒我。", null, hintColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, ((r1_2) composer.m(typographyLocal)).o, composer, 6, 0, 65530);
            AgeSection.StepLabel("主要用途", composer, 6);
            AgeSection.AgentChipGroups(PersonaOptions.companionRoles, this.roles, this.onRolesChange, composer, 0);
            // Says several uses can be picked and earlier ones get priority.
            l1_2.b("选多个我会兼顾；排在前面的我优先照顾。", null, hintColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, ((r1_2) composer.m(typographyLocal)).o, composer, 6, 0, 65530);
            AgeSection.StepLabel("角色定位", composer, 6);
            // Role options are an inline list of four strings (research and cooperation, trading
            // agent, study assistant, emotional companion) rebuilt on each call, and only this
            // group passes 6 instead of 0.
            AgeSection.AgentChipGroups(T2.m_2.K(new String[]{"研究与合作", "交易代理", "学习助手", "情感陪伴"}), AgeSection.singletonSet(this.role), this.onRoleChange, composer, 6);
            AgeSection.StepLabel("关系定位", composer, 6);
            AgeSection.AgentChipGroups(PersonaOptions.relationshipTypes, AgeSection.singletonSet(this.relationship), this.onRelationshipChange, composer, 0);
            // Says the relationship sets the tone, from equal chat to terse execution.
            l1_2.b("决定我说话的语气亲疏 —— 是平等闲聊，还是简洁执行。", null, hintColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, ((r1_2) composer.m(typographyLocal)).o, composer, 6, 0, 65530);
            AgeSection.StepLabel("主动程度", composer, 6);
            AgeSection.AgentChipGroups(PersonaOptions.proactivenessLevels, AgeSection.singletonSet(this.proactivity), this.onProactivityChange, composer, 0);
            // Says that choosing the option not to be proactive means replying only when the user
            // speaks.
            l1_2.b("选「不要主动」我就只在你开口时才回话。", null, hintColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, ((r1_2) composer.m(typographyLocal)).o, composer, 6, 0, 65530);
        }
        return E.a;
    }
}
