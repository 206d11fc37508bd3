/*
 * Pairs an int index and an int flags with a payload, and lets the constructor choose the call
 * target. The Function1 constructor sets mode 0, which later calls AgeSection.ageSlider; the
 * PluginManager constructor sets mode 1, which later calls CompanionComposablesKt.TabContent.
 */
package app.login;

import app.settings.CompanionComposablesKt;

import app.plugin.PluginManager;

import kotlin.jvm.functions.Function1;

public final class ParamAction implements f3.d_2 {

    public final int mode;

    public final int index;

    /**
     * Typed Object so that both constructors can share it. The cast in invoke relies on mode
     * matching the stored type, and each constructor sets the two together.
     */
    public final Object payload;

    public final int flags;

    /**
     * Both constructors take index before flags; only the payload's position differs, last here
     * and first in the other.
     */
    public ParamAction(int index, int flags, Function1 payload) {
        super();
        this.mode = 0;
        this.index = index;
        this.payload = payload;
        this.flags = flags;
    }

    public ParamAction(PluginManager payload, int index, int flags) {
        super();
        this.mode = 1;
        this.payload = payload;
        this.index = index;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        K.q_2 composerState = (K.q_2) composer;
        ((Integer) changed).intValue();
        int changedFlags;
        switch(this.mode) {
            case 0:
                // flags 8 is passed to K.d_2.b0 as 9. The other branch applies the same rule.
                changedFlags = K.d_2.b0((this.flags) | 1);
                app.onboarding.AgeSection.ageSlider(this.index, ((Function1)this.payload), composerState, changedFlags);
                return S2.E.a;
            default:
                changedFlags = K.d_2.b0((this.flags) | 1);
                CompanionComposablesKt.TabContent(((PluginManager)this.payload), this.index, composerState, changedFlags);
                return S2.E.a;
        }
    }
}
