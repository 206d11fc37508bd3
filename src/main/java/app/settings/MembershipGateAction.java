/*
 * Click handler that acts on the membership tier held in membershipState. A tier other than
 * KeyInfo.Free, with an unverified profile, is refused with a fixed error message, and
 * loadingState is set to false. KeyInfo.Free launches FreePlanTask in the given scope. Any other
 * tier with a verified profile sets confirmState to true and launches PaymentLaunchCoroutine. Both
 * coroutines receive loadingState and onDone, and invoke returns without waiting for them.
 */
package app.settings;

import android.content.Context;

import androidx.compose.runtime.MutableState;
import app.member.KeyInfo;
import app.member.MemberRepository;
import app.member.MemberState;
import app.plugin.PluginManager;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

/**
 * Lambda: handles the membership action; a paid tier is refused until the profile is verified.
 */
public final class MembershipGateAction implements Function0<Unit> {
    public final MutableState membershipState;
    public final MutableState loadingState;
    public final MutableState confirmState;
    public final MutableState uploadState;
    public final Context context;
    public final Function0 onDone;
    public final PluginManager repository;
    public final Function1 onError;
    public final CoroutineScope scope;
    public final MemberState profile;
    public final MemberRepository settings;

    public MembershipGateAction(
            MutableState membershipState,
            MutableState loadingState,
            MutableState confirmState,
            MutableState uploadState,
            Context context,
            Function0 onDone,
            PluginManager repository,
            Function1 onError,
            CoroutineScope scope,
            MemberState profile,
            MemberRepository settings
    ) {
        this.membershipState = membershipState;
        this.loadingState = loadingState;
        this.confirmState = confirmState;
        this.uploadState = uploadState;
        this.context = context;
        this.onDone = onDone;
        this.repository = repository;
        this.onError = onError;
        this.scope = scope;
        this.profile = profile;
        this.settings = settings;
    }

    @Override
    public final Unit invoke() {
        KeyInfo selected = (KeyInfo) membershipState.getValue();
        // For example, Free with an unverified profile passes this check, because the check needs
        // a non-Free tier, and goes on to FreePlanTask.
        if (selected != KeyInfo.Free && !profile.getVerified()) {
            onError.invoke("\u5f00\u901a\u4f1a\u5458\u9700\u5148\u5b8c\u6210\u5b9e\u540d\u8ba4\u8bc1");
            // On the refusal path no coroutine runs, so loadingState is reset to false right here.
            loadingState.setValue(Boolean.FALSE);
        } else if ((KeyInfo) membershipState.getValue() == KeyInfo.Free) {
            // FreePlanTask gets the continuation c from the launch lambda; the scope argument s is
            // not passed on.
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    (s, c) -> FreePlanTaskKt.FreePlanTask(repository, onError, settings, membershipState, onDone, loadingState, c));
        } else {
            // confirmState is already true when PaymentLaunchCoroutine starts, because it is set
            // before the launch.
            confirmState.setValue(Boolean.TRUE);
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    (s, c) -> new PaymentLaunchCoroutine(repository, onError, confirmState, membershipState, uploadState, context, onDone, loadingState).execute(c));
        }
        return Unit.INSTANCE;
    }
}
