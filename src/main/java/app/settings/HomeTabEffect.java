/*
 * When run, reads a boolean state and, only if it is true, switches the tab state to
 * ProfileTab.Home and passes null and false to m on the view model's busy field. create copies the
 * captured states and view model into a new instance bound to a continuation. invoke runs that
 * copy straight through invokeSuspend, so each call starts from a fresh object.
 */
package app.settings;

import K.Z0_2;
import K.d0_2;
import S2.E;
import T2.C_2;
import W2.d_2;
import X2.a_2;
import Y2.i_2;
import android.graphics.Typeface;
import p3.y_2;
import s3.Z_2;
import app.plugin.PluginManager;

public final class HomeTabEffect extends i_2 implements f3.d_2 {
    public final Z0_2 $flagState;
    public final d0_2 $tabState;
    public final PluginManager $viewModel;

    public HomeTabEffect(d0_2 mutableState2, d0_2 mutableState22, d_2 continuation, PluginManager pluginManager) {
        super(2, continuation);
        this.$viewModel = pluginManager;
        this.$flagState = mutableState2;
        this.$tabState = mutableState22;
    }

    @Override
    public final d_2 create(Object obj, d_2 continuation) {
        PluginManager pluginManager = this.$viewModel;
        // The first state becomes $flagState and the second $tabState; swapping them would test
        // and write the wrong states.
        return new HomeTabEffect((d0_2) this.$flagState, this.$tabState, continuation, pluginManager);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The first argument is cast to y_2, but create ignores it; only the continuation is
        // carried over.
        HomeTabEffect homeTabEffect = (HomeTabEffect) create((y_2) obj, (d_2) obj2);
        E unit = E.a;
        homeTabEffect.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        a_2 coroutineSingletons = a_2.COROUTINE_SUSPENDED;
        C_2.a0(obj);
        Typeface typeface = CompanionComposablesKt.typeface;
        if (((Boolean) ((d0_2) this.$flagState).getValue()).booleanValue()) {
            // getClass() throws NullPointerException when the view model is null, so in that case
            // the tab never changes.
            this.$viewModel.getClass();
            this.$tabState.setValue(ProfileTab.Home);
            Z_2 mutableState = this.$viewModel.busy;
            Boolean bool = Boolean.FALSE;
            mutableState.getClass();
            mutableState.m(null, bool);
        }
        return E.a;
    }
}
