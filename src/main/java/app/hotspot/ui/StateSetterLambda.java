package app.hotspot.ui;

import runtime.SettableState;

import android.graphics.Typeface;

import app.settings.CompanionComposablesKt;
import app.settings.ProfileTab;

/**
 * Callback that writes one fixed value into a state. The value type depends on kind (String,
 * Boolean or ProfileTab), so the state must accept whatever its kind writes.
 */
public final class StateSetterLambda implements lambdas.Callback {
    public final int kind;
    public final SettableState state;

    public StateSetterLambda(SettableState state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override // lambdas.Callback
    public final Object invoke() {
        core.Unit unit = core.Unit.INSTANCE;
        SettableState state = this.state;
        // Several kinds write the same value. 6, 7, 9, 10 and 19 to 21 all select Home, and 22/26,
        // 23/27 and 24/28 pair up on the same strings.
        switch (this.kind) {
            case 0:
                state.setValue("default");
                return unit;
            case 1:
                state.setValue(Boolean.TRUE);
                return unit;
            case 2:
                int defaultIndex = HotspotPanelKt.DEFAULT_INDEX;
                state.setValue("working");
                return unit;
            case 3:
                state.setValue(Boolean.TRUE);
                return unit;
            case 4:
                state.setValue(Boolean.TRUE);
                return unit;
            case 5:
                state.setValue(Boolean.FALSE);
                return unit;
            case 6:
                state.setValue(ProfileTab.Home);
                return unit;
            case 7:
                state.setValue(ProfileTab.Home);
                return unit;
            case 8:
                state.setValue(ProfileTab.Verify);
                return unit;
            case 9:
                state.setValue(ProfileTab.Home);
                return unit;
            case 10:
                state.setValue(ProfileTab.Home);
                return unit;
            case 11:
                state.setValue(ProfileTab.Plans);
                return unit;
            case 12:
                state.setValue(ProfileTab.Recharge);
                return unit;
            case 13:
                state.setValue(ProfileTab.Rebate);
                return unit;
            case 14:
                state.setValue(ProfileTab.Settings);
                return unit;
            case 15:
                state.setValue(ProfileTab.Platform);
                return unit;
            case 16:
                state.setValue(Boolean.FALSE);
                return unit;
            case 17:
                // Kinds 17, 18 and 25 go through setFlag instead of setValue.
                CompanionComposablesKt.setFlag(state, true);
                return unit;
            case 18:
                CompanionComposablesKt.setFlag(state, false);
                return unit;
            case 19:
                state.setValue(ProfileTab.Home);
                return unit;
            case 20:
                state.setValue(ProfileTab.Home);
                return unit;
            case 21:
                state.setValue(ProfileTab.Home);
                return unit;
            case 22: {
                Typeface typeface = CompanionComposablesKt.condensedTypeface;
                state.setValue("wechat");
                return unit;
            }
            case 23: {
                Typeface typeface = CompanionComposablesKt.condensedTypeface;
                state.setValue("alipay");
                return unit;
            }
            case 24: {
                Typeface typeface = CompanionComposablesKt.condensedTypeface;
                state.setValue("balance");
                return unit;
            }
            case 25:
                CompanionComposablesKt.setFlag(state, false);
                return unit;
            case 26: {
                Typeface typeface = CompanionComposablesKt.condensedTypeface;
                state.setValue("wechat");
                return unit;
            }
            case 27: {
                Typeface typeface = CompanionComposablesKt.condensedTypeface;
                state.setValue("alipay");
                return unit;
            }
            case 28: {
                Typeface typeface = CompanionComposablesKt.condensedTypeface;
                state.setValue("balance");
                return unit;
            }
            // Every kind above 28 writes FALSE.
            default: {
                Typeface typeface = CompanionComposablesKt.condensedTypeface;
                state.setValue(Boolean.FALSE);
                return unit;
            }
        }
    }
}
