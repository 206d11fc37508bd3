package app.login;

import app.plugin.PluginManager;

/**
 * Deferred handler whose behaviour depends on which constructor ran. Mode 0 may move to the next
 * page and otherwise calls showStep. Mode 1 always calls showStep. Both modes hold the same 34
 * references and pass them on unchanged.
 */
public final class StepAction implements f3.a_2 {

    public final int mode;

    public final K.i0_2 state;

    public final K.d0_2 result;

    public final p3.y_2 scope;

    public final PluginManager client;

    public final K.d0_2 pendingInput;

    public final K.d0_2 loading;

    public final K.d0_2 errorText;

    public final K.d0_2 selection;

    public final K.d0_2 draft;

    public final f3.d_2 onChange;

    public final repository.PluginRepository sink;

    public final K.d0_2 tools;

    public final K.d0_2 items;

    public final K.d0_2 cursor;

    public final K.d0_2 focus;

    public final K.d0_2 filter;

    public final K.d0_2 sortOrder;

    public final K.d0_2 pageIndex;

    public final K.d0_2 titleState;

    public final K.d0_2 subtitleState;

    public final K.d0_2 iconState;

    public final K.d0_2 colorState;

    public final K.d0_2 sizeState;

    public final K.d0_2 weightState;

    public final K.d0_2 alignState;

    public final K.d0_2 paddingState;

    public final K.d0_2 marginState;

    public final K.d0_2 borderState;

    public final K.d0_2 shadowState;

    public final K.d0_2 opacityState;

    public final K.d0_2 radiusState;

    public final K.d0_2 fontState;

    public final K.d0_2 widthState;

    public final K.d0_2 heightState;

    /**
     * Mode 0 constructor. All references are stored as given, with no null checks. Many parameters
     * share the type K.d0_2, so two arguments given in the wrong order still compile.
     */
    public StepAction(K.i0_2 state, K.d0_2 result, p3.y_2 scope, PluginManager client, K.d0_2 pendingInput, K.d0_2 loading, K.d0_2 errorText, K.d0_2 selection, K.d0_2 draft, f3.d_2 onChange, repository.PluginRepository sink, K.d0_2 tools, K.d0_2 items, K.d0_2 cursor, K.d0_2 focus, K.d0_2 filter, K.d0_2 sortOrder, K.d0_2 pageIndex, K.d0_2 titleState, K.d0_2 subtitleState, K.d0_2 iconState, K.d0_2 colorState, K.d0_2 sizeState, K.d0_2 weightState, K.d0_2 alignState, K.d0_2 paddingState, K.d0_2 marginState, K.d0_2 borderState, K.d0_2 shadowState, K.d0_2 opacityState, K.d0_2 radiusState, K.d0_2 fontState, K.d0_2 widthState, K.d0_2 heightState) {
        super();
        this.mode = 0;
        this.state = state;
        this.result = result;
        this.scope = scope;
        this.client = client;
        this.pendingInput = pendingInput;
        this.loading = loading;
        this.errorText = errorText;
        this.selection = selection;
        this.draft = draft;
        this.onChange = onChange;
        this.sink = sink;
        this.tools = tools;
        this.items = items;
        this.cursor = cursor;
        this.focus = focus;
        this.filter = filter;
        this.sortOrder = sortOrder;
        this.pageIndex = pageIndex;
        this.titleState = titleState;
        this.subtitleState = subtitleState;
        this.iconState = iconState;
        this.colorState = colorState;
        this.sizeState = sizeState;
        this.weightState = weightState;
        this.alignState = alignState;
        this.paddingState = paddingState;
        this.marginState = marginState;
        this.borderState = borderState;
        this.shadowState = shadowState;
        this.opacityState = opacityState;
        this.radiusState = radiusState;
        this.fontState = fontState;
        this.widthState = widthState;
        this.heightState = heightState;
    }

    /**
     * Mode 1 constructor. Here scope, client and result come first and state moves to tenth place,
     * so callers must match argument order to the constructor they choose.
     */
    public StepAction(p3.y_2 scope, PluginManager client, K.d0_2 result, K.d0_2 pendingInput, K.d0_2 loading, K.d0_2 errorText, K.d0_2 selection, K.d0_2 draft, f3.d_2 onChange, K.i0_2 state, repository.PluginRepository sink, K.d0_2 tools, K.d0_2 items, K.d0_2 cursor, K.d0_2 focus, K.d0_2 filter, K.d0_2 sortOrder, K.d0_2 pageIndex, K.d0_2 titleState, K.d0_2 subtitleState, K.d0_2 iconState, K.d0_2 colorState, K.d0_2 sizeState, K.d0_2 weightState, K.d0_2 alignState, K.d0_2 paddingState, K.d0_2 marginState, K.d0_2 borderState, K.d0_2 shadowState, K.d0_2 opacityState, K.d0_2 radiusState, K.d0_2 fontState, K.d0_2 widthState, K.d0_2 heightState) {
        super();
        this.mode = 1;
        this.scope = scope;
        this.client = client;
        this.result = result;
        this.pendingInput = pendingInput;
        this.loading = loading;
        this.errorText = errorText;
        this.selection = selection;
        this.draft = draft;
        this.onChange = onChange;
        this.state = state;
        this.sink = sink;
        this.tools = tools;
        this.items = items;
        this.cursor = cursor;
        this.focus = focus;
        this.filter = filter;
        this.sortOrder = sortOrder;
        this.pageIndex = pageIndex;
        this.titleState = titleState;
        this.subtitleState = subtitleState;
        this.iconState = iconState;
        this.colorState = colorState;
        this.sizeState = sizeState;
        this.weightState = weightState;
        this.alignState = alignState;
        this.paddingState = paddingState;
        this.marginState = marginState;
        this.borderState = borderState;
        this.shadowState = shadowState;
        this.opacityState = opacityState;
        this.radiusState = radiusState;
        this.fontState = fontState;
        this.widthState = widthState;
        this.heightState = heightState;
    }

    @Override
    public final Object invoke() {
        // Only the two constructors set mode, and it is final, so it is always 0 or 1. Any value
        // other than 0 takes the default branch.
        switch (this.mode) {
            case 0:
                K.i0_2 step = this.state;
                // Below step 4 the result is cleared and the next step is shown.
                if((step.d()) < 4) {
                    this.result.setValue(null);
                    app.onboarding.AgeSection.scrollToPage(step, (step.d()) + 1);
                }
                else {
                    p3.y_2 currentScope = this.scope;
                    PluginManager currentClient = this.client;
                    K.d0_2 currentResult = this.result;
                    f3.d_2 currentOnChange = this.onChange;
                    // In this call pendingInput fills the second slot and result the fifth.
                    app.onboarding.AgeSection.showStep(this.state, this.pendingInput, currentScope, currentClient, currentResult, this.loading, this.errorText, this.selection, this.draft, currentOnChange, this.sink, this.tools, this.items, this.cursor, this.focus, this.filter, this.sortOrder, this.pageIndex, this.titleState, this.subtitleState, this.iconState, this.colorState, this.sizeState, this.weightState, this.alignState, this.paddingState, this.marginState, this.borderState, this.shadowState, this.opacityState, this.radiusState, this.fontState, this.widthState, this.heightState);
                }
                return S2.E.a;
            default:
                // Here result fills the second slot and pendingInput the fifth, the reverse of the
                // mode 0 call. The two modes therefore hand those two states to showStep in
                // different positions.
                app.onboarding.AgeSection.showStep(this.state, this.result, this.scope, this.client, this.pendingInput, this.loading, this.errorText, this.selection, this.draft, this.onChange, this.sink, this.tools, this.items, this.cursor, this.focus, this.filter, this.sortOrder, this.pageIndex, this.titleState, this.subtitleState, this.iconState, this.colorState, this.sizeState, this.weightState, this.alignState, this.paddingState, this.marginState, this.borderState, this.shadowState, this.opacityState, this.radiusState, this.fontState, this.widthState, this.heightState);
                return S2.E.a;
        }
    }
}
