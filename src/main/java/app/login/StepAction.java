package app.login;

import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;
import app.plugin.PluginManager;
import app.config.PluginRepository;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Zero-argument action that drives a multi-step flow from a large bundle of Compose state holders.
 * Mode 0 reads the current step from a MutableIntState. Below 4 it clears one state and asks
 * AgeSection.scrollToPage for the next step; otherwise it hands the whole bundle to
 * AgeSection.showStep. Mode 1 always calls showStep. The object holds only references, so every
 * state value is read when invoke runs, not when the action is built.
 */
public final class StepAction implements Function0 {

    /**
     * Set to 0 or 1 by whichever constructor is used, and never changed afterwards. invoke's
     * default branch handles 1.
     */
    public final int mode;

    /**
     * The only int-typed state. Mode 0 compares its value with 4 and passes it to scrollToPage
     * together with the target step.
     */
    public final MutableIntState state;

    /**
     * Mode 0 sets this to null before advancing from a step below 4. Both showStep calls pass it,
     * but at different argument positions.
     */
    public final MutableState result;

    public final CoroutineScope scope;

    public final PluginManager client;

    /**
     * Never written by this class. It is passed to showStep in the position that result takes in
     * the other branch.
     */
    public final MutableState pendingInput;

    public final MutableState loading;

    public final MutableState errorText;

    public final MutableState selection;

    public final MutableState draft;

    /**
     * Handed to showStep unchanged; this class never calls it itself.
     */
    public final Function2 onChange;

    /**
     * Like scope and client, forwarded to showStep unchanged; this class calls no method on any of
     * the three.
     */
    public final PluginRepository sink;

    public final MutableState tools;

    public final MutableState items;

    public final MutableState cursor;

    public final MutableState focus;

    public final MutableState filter;

    public final MutableState sortOrder;

    public final MutableState pageIndex;

    public final MutableState titleState;

    public final MutableState subtitleState;

    public final MutableState iconState;

    public final MutableState colorState;

    public final MutableState sizeState;

    public final MutableState weightState;

    public final MutableState alignState;

    public final MutableState paddingState;

    public final MutableState marginState;

    public final MutableState borderState;

    public final MutableState shadowState;

    public final MutableState opacityState;

    public final MutableState radiusState;

    public final MutableState fontState;

    public final MutableState widthState;

    public final MutableState heightState;

    /**
     * Mode 0 constructor. All references are stored as given, with no null checks. Many parameters
     * share the type MutableState, so two arguments given in the wrong order still compile.
     */
    public StepAction(MutableIntState state, MutableState result, CoroutineScope scope, PluginManager client, MutableState pendingInput, MutableState loading, MutableState errorText, MutableState selection, MutableState draft, Function2 onChange, PluginRepository sink, MutableState tools, MutableState items, MutableState cursor, MutableState focus, MutableState filter, MutableState sortOrder, MutableState pageIndex, MutableState titleState, MutableState subtitleState, MutableState iconState, MutableState colorState, MutableState sizeState, MutableState weightState, MutableState alignState, MutableState paddingState, MutableState marginState, MutableState borderState, MutableState shadowState, MutableState opacityState, MutableState radiusState, MutableState fontState, MutableState widthState, MutableState heightState) {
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
     * Mode 1 constructor. It takes scope and client first and state tenth, while the mode 0
     * constructor takes state first. The first argument's type, CoroutineScope or MutableIntState,
     * therefore decides which overload a call uses and so which mode it builds.
     */
    public StepAction(CoroutineScope scope, PluginManager client, MutableState result, MutableState pendingInput, MutableState loading, MutableState errorText, MutableState selection, MutableState draft, Function2 onChange, MutableIntState state, PluginRepository sink, MutableState tools, MutableState items, MutableState cursor, MutableState focus, MutableState filter, MutableState sortOrder, MutableState pageIndex, MutableState titleState, MutableState subtitleState, MutableState iconState, MutableState colorState, MutableState sizeState, MutableState weightState, MutableState alignState, MutableState paddingState, MutableState marginState, MutableState borderState, MutableState shadowState, MutableState opacityState, MutableState radiusState, MutableState fontState, MutableState widthState, MutableState heightState) {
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
        switch (this.mode) {
            case 0:
                // Reads below go to the live state. A value of 2 clears result and requests page
                // 3, while 4 or anything larger goes to showStep and leaves result untouched. The
                // + 1 cannot overflow, because it runs only for values below 4; a negative step
                // also takes this branch, so -1 requests page 0.
                MutableIntState step = this.state;
                // Below step 4 the result is cleared and the next step is shown.
                if((step.getIntValue()) < 4) {
                    // Cleared before scrolling, so anything that observes result already sees null
                    // when the next page is requested.
                    this.result.setValue(null);
                    app.onboarding.AgeSection.scrollToPage(step, (step.getIntValue()) + 1);
                }
                else {
                    // These locals hold the same references as the fields; they do not change what
                    // showStep receives.
                    CoroutineScope currentScope = this.scope;
                    PluginManager currentClient = this.client;
                    MutableState currentResult = this.result;
                    Function2 currentOnChange = this.onChange;
                    // The argument order differs from the mode 1 call below. Here pendingInput is
                    // passed second and result fifth, whereas mode 1 passes result second and
                    // pendingInput fifth. Anyone editing either call must track which state ends
                    // up in which showStep parameter.
                    app.onboarding.AgeSection.showStep(this.state, this.pendingInput, currentScope, currentClient, currentResult, this.loading, this.errorText, this.selection, this.draft, currentOnChange, this.sink, this.tools, this.items, this.cursor, this.focus, this.filter, this.sortOrder, this.pageIndex, this.titleState, this.subtitleState, this.iconState, this.colorState, this.sizeState, this.weightState, this.alignState, this.paddingState, this.marginState, this.borderState, this.shadowState, this.opacityState, this.radiusState, this.fontState, this.widthState, this.heightState);
                }
                return Unit.INSTANCE;
            default:
                // Mode 1 skips the step check entirely, so showStep runs whatever value state
                // holds.
                app.onboarding.AgeSection.showStep(this.state, this.result, this.scope, this.client, this.pendingInput, this.loading, this.errorText, this.selection, this.draft, this.onChange, this.sink, this.tools, this.items, this.cursor, this.focus, this.filter, this.sortOrder, this.pageIndex, this.titleState, this.subtitleState, this.iconState, this.colorState, this.sizeState, this.weightState, this.alignState, this.paddingState, this.marginState, this.borderState, this.shadowState, this.opacityState, this.radiusState, this.fontState, this.widthState, this.heightState);
                return Unit.INSTANCE;
        }
    }
}
