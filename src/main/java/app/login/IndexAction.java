/*
 * Wraps one call to AgeSection.WeightedRowLayout. value passes through unchanged, while index has
 * its low bit forced on (2 becomes 3) before K.d_2.b0.
 */
package app.login;

public final class IndexAction implements f3.d_2 {

    public final int value;

    public final int index;

    public IndexAction(int value, int index) {
        super();
        this.value = value;
        this.index = index;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        K.q_2 composerState = (K.q_2) composer;
        ((Integer) changed).intValue();
        app.onboarding.AgeSection.WeightedRowLayout(this.value, composerState, K.d_2.b0((this.index) | 1));
        return S2.E.a;
    }
}
