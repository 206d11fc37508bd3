/*
 * Login click handler that checks the phone and password states. When both hold non-blank text, it
 * sets loadingState to true and launches PlatformLoginJob in the given scope. When either is
 * blank, it only sends a fixed message through onError and starts nothing. The job receives the
 * same phone, password, result, error and loading states that this class holds.
 */
package app.settings;

import androidx.compose.runtime.MutableState;
import app.api.ApiClient;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

/**
 * Lambda: checks that phone and password are filled in, then starts the login task.
 */
public final class PhoneLoginAction implements Function0<Unit> {
    public final Function1 onError;
    public final CoroutineScope scope;
    public final MutableState phoneState;
    public final MutableState passwordState;
    public final MutableState loadingState;
    public final ApiClient repository;
    public final MutableState resultState;
    public final MutableState errorState;

    public PhoneLoginAction(
            ApiClient repository,
            MutableState phoneState,
            MutableState passwordState,
            MutableState loadingState,
            MutableState resultState,
            MutableState errorState,
            Function1 onError,
            CoroutineScope scope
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
    public final Unit invoke() {
        // isBlank treats whitespace-only text as empty. For example, a phone of two spaces with
        // any password goes to the error branch.
        boolean phoneBlank = StringsKt.isBlank((String) phoneState.getValue());
        if (!phoneBlank && !StringsKt.isBlank((String) passwordState.getValue())) {
            // Loading is switched on before the launch. PlatformLoginJob receives loadingState
            // along with the inputs.
            loadingState.setValue(Boolean.TRUE);
            // The job gets the continuation c from the launch lambda. Its arguments follow the
            // order repository, phone, password, onError, result, error, loading.
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    (s, c) -> PlatformLoginJobKt.PlatformLoginJob(repository, phoneState, passwordState, onError, resultState, errorState, loadingState, c));
        } else {
            // No state changes in this branch, so loadingState keeps its previous value.
            onError.invoke("\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u4e0e\u5bc6\u7801");
        }
        return Unit.INSTANCE;
    }
}
