package app.settings;

import app.api.ApiClient;
import app.regex.StringHelpers;
import core.Unit;
import coroutines.BuildersKt;
import coroutines.CoroutineScope;
import functions.Callback;
import kotlin.jvm.functions.Function1;
import runtime.MutableState2;
import scopes.ScopeContext;

/**
 * Lambda: checks that phone and password are filled in, then starts the login task.
 */
public final class PhoneLoginAction implements Callback {
    public final Function1 onError;
    public final CoroutineScope scope;
    public final MutableState2 phoneState;
    public final MutableState2 passwordState;
    public final MutableState2 loadingState;
    public final ApiClient repository;
    public final MutableState2 resultState;
    public final MutableState2 errorState;

    public PhoneLoginAction(
            ApiClient repository,
            MutableState2 phoneState,
            MutableState2 passwordState,
            MutableState2 loadingState,
            MutableState2 resultState,
            MutableState2 errorState,
            Function1 onError,
            ScopeContext scope
    ) {
        this.onError = onError;
        this.scope = scope;
        this.phoneState = phoneState;
        this.passwordState = passwordState;
        this.loadingState = loadingState;
        this.repository = repository;
        this.resultState = resultState;
        this.errorState = errorState;
    }

    @Override
    public final Object invoke() {
        // The password is checked only when the phone is not blank. Both must be non-blank before
        // anything is launched.
        boolean phoneBlank = StringHelpers.isBlank((String) phoneState.getValue());
        if (!phoneBlank && !StringHelpers.isBlank((String) passwordState.getValue())) {
            // Loading is switched on before the launch. PhoneLoginTask receives loadingState along
            // with the inputs.
            loadingState.setValue(Boolean.TRUE);
            PhoneLoginTask task = new PhoneLoginTask(repository, phoneState, passwordState, onError, resultState, errorState, loadingState, null);
            BuildersKt.launch(scope, null, null, task, 3);
        } else {
            // A blank field only reports a fixed message. loadingState, resultState and errorState
            // are left unchanged.
            onError.invoke("\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u4e0e\u5bc6\u7801");
        }
        return Unit.INSTANCE;
    }
}
