/*
 * Captures thirteen values for one later call. On invoke it casts the first argument to K.q_2 and
 * passes eleven of the values, in constructor order, to AgeSection.LoginStep, followed by two ints
 * derived from minLines and rowCount.
 */
package app.login;

import kotlin.jvm.functions.Function1;

public final class FormFieldAction implements f3.d_2 {

    public final String title;

    public final Function1 onTitleChange;

    public final String hint;

    public final Function1 onHintChange;

    public final String placeholder;

    public final Function1 onPlaceholderChange;

    public final int maxLines;

    public final boolean enabled;

    public final f3.a_2 onSubmit;

    public final boolean visible;

    public final boolean readOnly;

    public final int minLines;

    public final int rowCount;

    /**
     * Arguments are stored as given, with no null checks. Several parameters share String,
     * Function1, int or boolean types, so a call with two of them swapped still compiles.
     */
    public FormFieldAction(String title, Function1 onTitleChange, String hint, Function1 onHintChange, String placeholder, Function1 onPlaceholderChange, int maxLines, boolean enabled, f3.a_2 onSubmit, boolean visible, boolean readOnly, int minLines, int rowCount) {
        super();
        this.title = title;
        this.onTitleChange = onTitleChange;
        this.hint = hint;
        this.onHintChange = onHintChange;
        this.placeholder = placeholder;
        this.onPlaceholderChange = onPlaceholderChange;
        this.maxLines = maxLines;
        this.enabled = enabled;
        this.onSubmit = onSubmit;
        this.visible = visible;
        this.readOnly = readOnly;
        this.minLines = minLines;
        this.rowCount = rowCount;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        K.q_2 composerState = (K.q_2) composer;
        ((Integer) changed).intValue();
        // minLines is not passed as stored. Its low bit is forced on, so 4 becomes 5, and the
        // result goes through K.d_2.b0 as the first trailing int.
        int changedFlags = K.d_2.b0((this.minLines) | 1);
        // rowCount goes through K.d_2.b0 without the low bit being set, so the two trailing ints
        // are derived differently. With rowCount 4, the last argument comes from 4, while minLines
        // 4 yields a value from 5.
        app.onboarding.AgeSection.LoginStep(this.title, this.onTitleChange, this.hint, this.onHintChange, this.placeholder, this.onPlaceholderChange, this.maxLines, this.enabled, this.onSubmit, this.visible, this.readOnly, composerState, changedFlags, K.d_2.b0(this.rowCount));
        return S2.E.a;
    }
}
