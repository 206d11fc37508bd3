/*
 * Holds a kind selector, an untyped payload and an int. On invoke it casts the first argument to
 * K.q_2 and forwards it with the payload to one of three functions chosen by kind.
 */
package app.login;

public final class DispatchAction implements f3.d_2 {

    public final int kind;

    /**
     * The runtime type must match kind: kind 0 needs d0.f_2, kind 1 needs W.o_2 and any other kind
     * needs S.b_2. A mismatch throws ClassCastException at invoke, not at construction.
     */
    public final Object payload;

    public final int flags;

    public DispatchAction(int flags, int kind, Object payload) {
        super();
        this.kind = kind;
        this.payload = payload;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        K.q_2 composerState = (K.q_2) composer;
        ((Integer) changed).intValue();
        int changedFlags;
        // Every branch computes flags | 1 itself, so 8 becomes 9 and 9 stays 9 whichever target
        // runs.
        switch(this.kind) {
            case 0:
                changedFlags = K.d_2.b0((this.flags) | 1);
                app.onboarding.AgeSection.AnimatedPanel(((d0.f_2)this.payload), composerState, changedFlags);
                return S2.E.a;
            case 1:
                changedFlags = K.d_2.b0((this.flags) | 1);
                app.status.StatusUtils.gradientBackdrop(((W.o_2)this.payload), composerState, changedFlags);
                return S2.E.a;
            default:
                changedFlags = K.d_2.b0((this.flags) | 1);
                theme.ThemeColors.AppTheme(((S.b_2)this.payload), composerState, changedFlags);
                return S2.E.a;
        }
    }
}
