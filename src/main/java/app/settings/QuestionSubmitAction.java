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
 * Lambda: Callback bridging user interactions to settings logic.
 */
public final class QuestionSubmitAction implements Callback {
    public final MutableState2 questionState;
    public final MutableState2 answerState;
    public final ApiClient repository;
    public final Function1 onError;
    public final CoroutineScope scope;
    public final int mode;

    public QuestionSubmitAction(
            ApiClient repository,
            MutableState2 questionState,
            MutableState2 answerState,
            Function1 onError,
            ScopeContext scope
    ) {
        // The five-argument constructor always yields mode 2, the question-submit path.
        this.mode = 2;
        this.onError = onError;
        this.scope = scope;
        this.questionState = questionState;
        this.answerState = answerState;
        this.repository = repository;
    }

    public QuestionSubmitAction(
            ScopeContext scope,
            ApiClient repository,
            Function1 onError,
            MutableState2 questionState,
            MutableState2 answerState,
            int mode
    ) {
        this.mode = mode;
        this.scope = scope;
        this.repository = repository;
        this.onError = onError;
        this.questionState = questionState;
        this.answerState = answerState;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (mode) {
            case 0: {
                // Modes 0 and 1 launch without checking either state for blank input.
                BuildersKt.launch(scope, null, null, new OauthConnectTask(repository, onError, questionState, answerState, null), 3);
                return unit;
            }
            case 1: {
                BuildersKt.launch(scope, null, null, new OauthDisconnectTask(repository, onError, questionState, answerState, null), 3);
                return unit;
            }
            default: {
                // A blank question reports a fixed message. Nothing is launched and both states
                // keep their values.
                if (StringHelpers.isBlank((String) questionState.getValue())) {
                    onError.invoke("\u8bf7\u8f93\u5165\u95ee\u9898");
                } else {
                    // The question is read before the field is cleared, so the task still gets the
                    // text typed.
                    String question = (String) questionState.getValue();
                    questionState.setValue("");
                    // answerState shows a fixed placeholder from the moment of submission until
                    // the task writes to it.
                    answerState.setValue("\u8702\u8702\u601d\u8003\u4e2d\u2026");
                    BuildersKt.launch(scope, null, null, new QuestionAnswerTask(repository, question, answerState, null), 3);
                }
                return unit;
            }
        }
    }
}
