/*
 * Captures four strings and one set, each paired with a Function1, plus an int. On invoke it
 * forwards the ten paired values in constructor order to AgeSection.AgentCreationStep, followed by
 * the first argument cast to K.q_2 and one derived int.
 */
package app.login;

import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class StringSetAction implements f3.d_2 {

    public final String title;

    public final Function1 onTitleChange;

    public final String hint;

    public final Function1 onHintChange;

    public final Set choices;

    public final Function1 onChoicesChange;

    public final String subtitle;

    public final Function1 onSubtitleChange;

    public final String tag;

    public final Function1 onTagChange;

    public final int index;

    /**
     * The four String parameters share one type, as do the five Function1 parameters, so swapping
     * two of them compiles. The set is stored by reference, so changes made to it before invoke
     * are seen by the callee.
     */
    public StringSetAction(String title, Function1 onTitleChange, String hint, Function1 onHintChange, Set choices, Function1 onChoicesChange, String subtitle, Function1 onSubtitleChange, String tag, Function1 onTagChange, int index) {
        super();
        this.title = title;
        this.onTitleChange = onTitleChange;
        this.hint = hint;
        this.onHintChange = onHintChange;
        this.choices = choices;
        this.onChoicesChange = onChoicesChange;
        this.subtitle = subtitle;
        this.onSubtitleChange = onSubtitleChange;
        this.tag = tag;
        this.onTagChange = onTagChange;
        this.index = index;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        K.q_2 composerState = (K.q_2) composer;
        ((Integer) changed).intValue();
        // index 4 becomes 5 through the | 1 before K.d_2.b0, while an index whose low bit is
        // already set, such as 5, reaches it unchanged.
        app.onboarding.AgeSection.AgentCreationStep(this.title, this.onTitleChange, this.hint, this.onHintChange, this.choices, this.onChoicesChange, this.subtitle, this.onSubtitleChange, this.tag, this.onTagChange, composerState, K.d_2.b0((this.index) | 1));
        return S2.E.a;
    }
}
