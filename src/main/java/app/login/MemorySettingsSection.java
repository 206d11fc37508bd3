/*
 * Emits the memory step of a persona form: a multi-choice chip group of habit tags, three titled
 * on/off rows, and a single-choice detail level. Current values and their change callbacks all
 * arrive through the constructor and are only read, so showing a new selection means building a
 * new instance. Each boolean is shown together with its own callback in one row.
 */
package app.login;

import H.l1_2;
import H.r1_2;
import H.s1_2;
import K.q_2;
import S2.E;
import app.onboarding.AgeSection;
import f3.d_2;
import theme.ThemeColors;

import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class MemorySettingsSection implements d_2 {
    public final Set memoryItems;
    public final Function1 onMemoryItemsChange;
    public final boolean rememberLongTerm;
    public final Function1 onRememberLongTermChange;
    public final boolean reviewEnabled;
    public final Function1 onReviewChange;
    public final boolean privacyOnly;
    public final Function1 onPrivacyChange;
    public final String memoryNote;
    public final Function1 onMemoryNoteChange;

    public MemorySettingsSection(Set memoryItems, Function1 onMemoryItemsChange, boolean rememberLongTerm, Function1 onRememberLongTermChange, boolean reviewEnabled, Function1 onReviewChange, boolean privacyOnly, Function1 onPrivacyChange, String memoryNote, Function1 onMemoryNoteChange) {
        this.memoryItems = memoryItems;
        this.onMemoryItemsChange = onMemoryItemsChange;
        this.rememberLongTerm = rememberLongTerm;
        this.onRememberLongTermChange = onRememberLongTermChange;
        this.reviewEnabled = reviewEnabled;
        this.onReviewChange = onReviewChange;
        this.privacyOnly = privacyOnly;
        this.onPrivacyChange = onPrivacyChange;
        this.memoryNote = memoryNote;
        this.onMemoryNoteChange = onMemoryNoteChange;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        q_2 composer = (q_2) composerObj;
        // Skip when nothing changed and the composer allows skipping.
        if ((((Number) changedObj).intValue() & 3) == 2 && composer.E()) {
            composer.T();
        } else {
            // The heading asks what should be remembered long term, and the note below says only
            // the chosen directions are kept and nothing else is asked about.
            AgeSection.StepLabel("希望我长期记住", composer, 6);
            AgeSection.AgentChipGroups(PersonaOptions.habitTags, this.memoryItems, this.onMemoryItemsChange, composer, 0);
            l1_2.b("只记你选中的方向，其余的不主动打听。", null, ThemeColors.textSecondary, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, ((r1_2) composer.m(s1_2.a)).o, composer, 6, 0, 65530);
            AgeSection.StepLabel("怎么记", composer, 6);
            // The three rows pair a title and description with rememberLongTerm, reviewEnabled and
            // privacyOnly in that order: proactive recording, a daily review, and keeping
            // sensitive topics such as health or finance on the device only.
            AgeSection.TitledOptionRow("主动记录", "发现新的习惯或偏好就直接记下，不用你说「记住这个」", this.rememberLongTerm, this.onRememberLongTermChange, composer, 54);
            AgeSection.TitledOptionRow("定期复盘", "每天整理一次要点，睡前可以让我讲给你听", this.reviewEnabled, this.onReviewChange, composer, 54);
            AgeSection.TitledOptionRow("敏感保护", "健康、财务、情感等敏感内容只存本地，不上传", this.privacyOnly, this.onPrivacyChange, composer, 54);
            AgeSection.StepLabel("记多细", composer, 6);
            // memoryNote is a String, so singletonSet turns it into the single selection among
            // verbosityLevels; the heading above asks how detailed memory should be.
            AgeSection.AgentChipGroups(PersonaOptions.verbosityLevels, AgeSection.singletonSet(this.memoryNote), this.onMemoryNoteChange, composer, 0);
        }
        return E.a;
    }
}
