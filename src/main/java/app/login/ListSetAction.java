/*
 * Holds a list, a set and a Function1. On invoke it passes all three to one of two AgeSection
 * functions, together with the first argument cast to K.q_2 and index with its low bit set through
 * K.d_2.b0.
 */
package app.login;

import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class ListSetAction implements f3.d_2 {

    public final int mode;

    public final List items;

    public final Set choices;

    public final Function1 callback;

    public final int index;

    /**
     * mode is the last constructor parameter, although it is the first field. The list and set are
     * stored by reference, so changes made to them before invoke are seen by the callee.
     */
    public ListSetAction(List items, Set choices, Function1 callback, int index, int mode) {
        super();
        this.mode = mode;
        this.items = items;
        this.choices = choices;
        this.callback = callback;
        this.index = index;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        K.q_2 composerState = (K.q_2) composer;
        ((Integer) changed).intValue();
        int changedFlags;
        // Only 0 is distinguished: mode 0 selects AgentChipGroups, and every other value,
        // negatives included, selects AgentNameSection.
        switch(this.mode) {
            case 0:
                changedFlags = K.d_2.b0((this.index) | 1);
                app.onboarding.AgeSection.AgentChipGroups(this.items, this.choices, this.callback, composerState, changedFlags);
                return S2.E.a;
            default:
                changedFlags = K.d_2.b0((this.index) | 1);
                app.onboarding.AgeSection.AgentNameSection(this.items, this.choices, this.callback, composerState, changedFlags);
                return S2.E.a;
        }
    }
}
