/*
 * Holds a mode and an int. On invoke it casts the first argument to K.q_2 and calls one of three
 * functions with it and a value derived from the int.
 */
package app.login;

import app.settings.CompanionComposablesKt;

public final class CounterAction implements f3.d_2 {

    public final int mode;

    public final int index;

    public CounterAction(int index, int mode) {
        super();
        this.mode = mode;
        this.index = index;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        K.q_2 composerState = (K.q_2) composer;
        ((Integer) changed).intValue();
        // Only 0 and 1 are matched, so any other mode, including a negative one, reaches Divider.
        // Each branch sets the low bit of index before K.d_2.b0, so 6 is passed as 7 and 7 stays
        // 7.
        switch(this.mode) {
            case 0:
                app.onboarding.AgeSection.DefaultAbilitySection(K.d_2.b0((this.index) | 1), composerState);
                return S2.E.a;
            case 1:
                CompanionComposablesKt.ProviderList(K.d_2.b0((this.index) | 1), composerState);
                return S2.E.a;
            default:
                CompanionComposablesKt.Divider(K.d_2.b0((this.index) | 1), composerState);
                return S2.E.a;
        }
    }
}
