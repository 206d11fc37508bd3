/*
 * Captures one set, three booleans and one string, each paired with a Function1, plus an int. On
 * invoke it forwards the ten paired values in that order to AgeSection.HabitPreferenceStep,
 * followed by the first argument cast to K.q_2 and one derived int.
 */
package app.login;

import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class SetToggleAction implements f3.d_2 {

    public final Set choices;

    public final Function1 onChoicesChange;

    public final boolean enabledA;

    public final Function1 onEnabledA;

    public final boolean enabledB;

    public final Function1 onEnabledB;

    public final boolean enabledC;

    public final Function1 onEnabledC;

    public final String tag;

    public final Function1 onTagChange;

    public final int index;

    /**
     * The three boolean-and-callback pairs share their types, so swapping A, B or C at a call site
     * compiles and moves a toggle to a different position. The set is stored by reference, not
     * copied.
     */
    public SetToggleAction(Set choices, Function1 onChoicesChange, boolean enabledA, Function1 onEnabledA, boolean enabledB, Function1 onEnabledB, boolean enabledC, Function1 onEnabledC, String tag, Function1 onTagChange, int index) {
        super();
        this.choices = choices;
        this.onChoicesChange = onChoicesChange;
        this.enabledA = enabledA;
        this.onEnabledA = onEnabledA;
        this.enabledB = enabledB;
        this.onEnabledB = onEnabledB;
        this.enabledC = enabledC;
        this.onEnabledC = onEnabledC;
        this.tag = tag;
        this.onTagChange = onTagChange;
        this.index = index;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        K.q_2 composerState = (K.q_2) composer;
        ((Integer) changed).intValue();
        // index has its low bit forced on before K.d_2.b0, so 0 becomes 1. Only one trailing int
        // is passed here, unlike the classes that carry both a start and an end value.
        app.onboarding.AgeSection.HabitPreferenceStep(this.choices, this.onChoicesChange, this.enabledA, this.onEnabledA, this.enabledB, this.onEnabledB, this.enabledC, this.onEnabledC, this.tag, this.onTagChange, composerState, K.d_2.b0((this.index) | 1));
        return S2.E.a;
    }
}
