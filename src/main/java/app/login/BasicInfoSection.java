/*
 * Emits the basic-info step of a persona form into the composer given to invoke: a name field,
 * then labelled chip groups and two hint lines. Every value and change callback arrives through
 * the constructor into final fields and is only read here, so showing a new selection requires a
 * new instance. Single-choice values held as Strings are wrapped with AgeSection.singletonSet so
 * they can go through the same AgentChipGroups call that the multi-choice Sets use.
 */
package app.login;

import H.l1_2;
import H.r1_2;
import H.s1_2;
import K.a1_2;
import K.q_2;
import S2.E;
import app.onboarding.AgeSection;
import d0.u_2;
import f3.d_2;
import theme.ThemeColors;

import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class BasicInfoSection implements d_2 {
    public final String addressName;
    public final Function1 onAddressNameChange;
    public final int genderIndex;
    public final Function1 onGenderChange;
    public final String ageGroup;
    public final Function1 onAgeGroupChange;
    public final Set personalityTraits;
    public final Function1 onPersonalityChange;
    public final Set speakingStyles;
    public final Function1 onSpeakingStyleChange;
    public final String rhythmPreference;
    public final Function1 onRhythmChange;
    public final Set toneChoices;
    public final Function1 onToneChange;

    public BasicInfoSection(String addressName, Function1 onAddressNameChange, int genderIndex, Function1 onGenderChange, String ageGroup, Function1 onAgeGroupChange, Set personalityTraits, Function1 onPersonalityChange, Set speakingStyles, Function1 onSpeakingStyleChange, String rhythmPreference, Function1 onRhythmChange, Set toneChoices, Function1 onToneChange) {
        this.addressName = addressName;
        this.onAddressNameChange = onAddressNameChange;
        this.genderIndex = genderIndex;
        this.onGenderChange = onGenderChange;
        this.ageGroup = ageGroup;
        this.onAgeGroupChange = onAgeGroupChange;
        this.personalityTraits = personalityTraits;
        this.onPersonalityChange = onPersonalityChange;
        this.speakingStyles = speakingStyles;
        this.onSpeakingStyleChange = onSpeakingStyleChange;
        this.rhythmPreference = rhythmPreference;
        this.onRhythmChange = onRhythmChange;
        this.toneChoices = toneChoices;
        this.onToneChange = onToneChange;
    }

    /**
     * Receives the composer and an Integer of change flags, and returns E.a on both paths.
     */
    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        q_2 composer = (q_2) composerObj;
        // Skip when nothing changed and the composer allows skipping.
        if ((((Number) changedObj).intValue() & 3) == 2 && composer.E()) {
            // With flags 6, 6 & 3 is 2, so this branch runs whenever composer.E() is true; flags
            // of 0, 1 or 3 never reach it.
            composer.T();
        } else {
            Function1 onAddressNameChange = this.onAddressNameChange;
            String addressName = this.addressName;
            // The label asks what the user would like to be called, and the fourth argument is an
            // example placeholder; the field shows addressName and passes edits to
            // onAddressNameChange.
            AgeSection.LabeledTextField("你希望我怎么称呼你", addressName, onAddressNameChange, "例如：主人 / 张哥", composer, 3078);
            AgeSection.StepLabel("基本情况", composer, 6);
            // genderIndex is an int, so it goes to ageSlider instead of a chip group.
            AgeSection.ageSlider(this.genderIndex, this.onGenderChange, composer, 0);
            // The genders option list takes ageGroup, wrapped as a one-element set, as its
            // selection, and its picks go to onAgeGroupChange.
            AgeSection.AgentChipGroups(PersonaOptions.genders, AgeSection.singletonSet(this.ageGroup), this.onAgeGroupChange, composer, 0);
            AgeSection.StepLabel("性格", composer, 6);
            AgeSection.AgentChipGroups(PersonaOptions.personalityTraits, this.personalityTraits, this.onPersonalityChange, composer, 0);
            AgeSection.StepLabel("希望我怎么跟你说话", composer, 6);
            AgeSection.AgentChipGroups(PersonaOptions.replyStyles, this.speakingStyles, this.onSpeakingStyleChange, composer, 0);
            // This warning line uses ThemeColors.accent passed through u_2.b with 0.85f, while the
            // closing hint uses textSecondary unchanged.
            long emphasisColor = u_2.b(ThemeColors.accent, 0.85f);
            // Looked up once and shared by both text lines below; each line takes the o field of
            // the r1_2 the composer returns for it.
            a1_2 typographyLocal = s1_2.a;
            // Says this group matters most and that every chosen item will be treated as a hard
            // rule, so it belongs right after the replyStyles chips it refers to.
            l1_2.b("这组影响最大 —— 选中的每一条我都会当成硬规矩遵守。", null, emphasisColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, ((r1_2) composer.m(typographyLocal)).o, composer, 6, 0, 65530);
            AgeSection.StepLabel("作息与节奏", composer, 6);
            // sleepTypes is single-choice from rhythmPreference, while the workSchedules group
            // below is multi-choice from the toneChoices set.
            AgeSection.AgentChipGroups(PersonaOptions.sleepTypes, AgeSection.singletonSet(this.rhythmPreference), this.onRhythmChange, composer, 0);
            AgeSection.AgentChipGroups(PersonaOptions.workSchedules, this.toneChoices, this.onToneChange, composer, 0);
            // Says that knowing when the user is busy lets the assistant judge whether to reach
            // out first.
            l1_2.b("知道我什么时候忙，我才分得清该不该主动找你。", null, ThemeColors.textSecondary, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, ((r1_2) composer.m(typographyLocal)).o, composer, 6, 0, 65530);
        }
        return E.a;
    }
}
