/*
 * Bundles a view model, a Function1 content, a callback and a change mask, then on invoke renders
 * one of two screens: loginDialogContent from AppComposables for $kind 0, SettingsContent from
 * CompanionComposablesKt for any other kind. The two constructors differ only in argument order,
 * and that order alone fixes $kind.
 */
package app.settings;

import K.d_2;
import K.q_2;
import S2.E;
import f3.a_2;
import kotlin.jvm.functions.Function1;
import app.ui.AppComposables;
import app.plugin.PluginManager;

public final class ScreenLambda implements f3.d_2 {
    public final Function1 $content;
    public final int $kind;
    public final a_2 $onAction;
    public final PluginManager $viewModel;
    public final int $changed;

    /**
     * Function1 before the callback selects kind 0, the login dialog.
     */
    public ScreenLambda(PluginManager pluginManager, Function1 function1, a_2 callback, int i) {
        this.$kind = 0;
        this.$viewModel = pluginManager;
        this.$content = function1;
        this.$onAction = callback;
        this.$changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.$kind;
        q_2 composer = (q_2) obj;
        ((Integer) obj2).intValue();
        switch (i) {
            case 0:
                // The lowest bit of the stored mask is forced on before d_2.b0, so a stored 2
                // becomes 3.
                int b0 = d_2.b0(this.$changed | 1);
                PluginManager pluginManager = this.$viewModel;
                Function1 function1 = this.$content;
                // The two targets take the same values in different parameter orders; keep each
                // call matched to its own signature.
                AppComposables.loginDialogContent(b0, composer, this.$onAction, pluginManager, function1);
                return E.a;
            default:
                int b02 = d_2.b0(this.$changed | 1);
                PluginManager pluginManager2 = this.$viewModel;
                CompanionComposablesKt.SettingsContent(b02, composer, this.$onAction, pluginManager2, this.$content);
                return E.a;
        }
    }

    /**
     * Callback before Function1 selects kind 1, the settings content; swapping these two arguments
     * at a call site switches screens.
     */
    public ScreenLambda(PluginManager pluginManager, a_2 callback, Function1 function1, int i) {
        this.$kind = 1;
        this.$viewModel = pluginManager;
        this.$onAction = callback;
        this.$content = function1;
        this.$changed = i;
    }
}
