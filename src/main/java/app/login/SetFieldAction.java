/*
 * Captures seven value-and-Function1 pairs plus two ints. On invoke it casts the first argument to
 * K.q_2 and forwards everything to AgeSection.PersonaProfileStep in one call, with the pairs in
 * constructor order, followed by two derived ints.
 */
package app.login;

import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class SetFieldAction implements f3.d_2 {

    public final int kind;

    public final Function1 onKindChange;

    public final String name;

    public final Function1 onNameChange;

    public final Set choices;

    public final Function1 onChoicesChange;

    public final Set selected;

    public final Function1 onSelectedChange;

    public final String tag;

    public final Function1 onTagChange;

    public final Set extras;

    public final Function1 onExtrasChange;

    public final String summary;

    public final Function1 onSummaryChange;

    public final int startIndex;

    public final int endIndex;

    /**
     * All values are stored by reference, with no copies and no null checks. The three Set
     * parameters share one type, as do the three String and seven Function1 parameters, so a call
     * with two of them swapped still compiles and wires a value to the wrong callback.
     */
    public SetFieldAction(int kind, Function1 onKindChange, String name, Function1 onNameChange, Set choices, Function1 onChoicesChange, Set selected, Function1 onSelectedChange, String tag, Function1 onTagChange, Set extras, Function1 onExtrasChange, String summary, Function1 onSummaryChange, int startIndex, int endIndex) {
        super();
        this.kind = kind;
        this.onKindChange = onKindChange;
        this.name = name;
        this.onNameChange = onNameChange;
        this.choices = choices;
        this.onChoicesChange = onChoicesChange;
        this.selected = selected;
        this.onSelectedChange = onSelectedChange;
        this.tag = tag;
        this.onTagChange = onTagChange;
        this.extras = extras;
        this.onExtrasChange = onExtrasChange;
        this.summary = summary;
        this.onSummaryChange = onSummaryChange;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        // The cast throws ClassCastException unless the first argument is a K.q_2. The unboxing
        // after it needs the second argument to be a non-null Integer.
        K.q_2 composerState = (K.q_2) composer;
        ((Integer) changed).intValue();
        // The two trailing ints are derived differently. startIndex has its low bit forced on
        // before K.d_2.b0 (10 becomes 11), while endIndex enters K.d_2.b0 as stored (10 stays 10).
        // Swapping them at construction compiles but changes both results.
        app.onboarding.AgeSection.PersonaProfileStep(this.kind, this.onKindChange, this.name, this.onNameChange, this.choices, this.onChoicesChange, this.selected, this.onSelectedChange, this.tag, this.onTagChange, this.extras, this.onExtrasChange, this.summary, this.onSummaryChange, composerState, K.d_2.b0((this.startIndex) | 1), K.d_2.b0(this.endIndex));
        return S2.E.a;
    }
}
