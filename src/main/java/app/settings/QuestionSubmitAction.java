/*
 * Click handler with three behaviours chosen by mode, each working on the question and answer
 * states. Modes 0 and 1 launch SyncPlatformDataJob and PlatformLogoutJob in the scope without any
 * input check. Any other mode submits the question, and the five-argument constructor always
 * selects this path by storing 2. Blank input gets an error message. Otherwise the text is taken,
 * the field cleared, a fixed text placed in answerState, and CheckPlatformConnectionJob launched
 * with the question.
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
 * Lambda: Callback bridging user interactions to settings logic.
 */
public final class QuestionSubmitAction implements Function0<Unit> {
    public final MutableState questionState;
    public final MutableState answerState;
    public final ApiClient repository;
    public final Function1 onError;
    public final CoroutineScope scope;
    public final int mode;

    public QuestionSubmitAction(
            ApiClient repository,
            MutableState questionState,
            MutableState answerState,
            Function1 onError,
            CoroutineScope scope
    ) {
        this.mode = 2;
        this.onError = onError;
        this.scope = scope;
        this.questionState = questionState;
        this.answerState = answerState;
        this.repository = repository;
    }

    public QuestionSubmitAction(
            CoroutineScope scope,
            ApiClient repository,
            Function1 onError,
            MutableState questionState,
            MutableState answerState,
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
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;
        // Modes 0 and 1 skip every input check and launch their job directly.
        switch (mode) {
            case 0: {
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (s, c) -> SyncPlatformDataJobKt.SyncPlatformDataJob(repository, onError, questionState, answerState, c));
                return unit;
            }
            case 1: {
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (s, c) -> PlatformLogoutJobKt.PlatformLogoutJob(repository, onError, questionState, answerState, c));
                return unit;
            }
            default: {
                // Whitespace-only input counts as blank. For example, two spaces reach onError and
                // leave both states unchanged.
                if (StringsKt.isBlank((String) questionState.getValue())) {
                    onError.invoke("\u8bf7\u8f93\u5165\u95ee\u9898");
                } else {
                    // The question is read before the field is cleared, so the job receives the
                    // typed text. Reversing these two steps would send an empty string.
                    String question = (String) questionState.getValue();
                    questionState.setValue("");
                    // answerState already holds this fixed text when the job starts, because it is
                    // set before the launch.
                    answerState.setValue("\u8702\u8702\u601d\u8003\u4e2d\u2026");
                    // Unlike the other modes, this job receives the captured question string
                    // instead of questionState, and it receives no onError.
                    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                            (s, c) -> CheckPlatformConnectionJobKt.CheckPlatformConnectionJob(repository, question, answerState, c));
                }
                return unit;
            }
        }
    }
}
