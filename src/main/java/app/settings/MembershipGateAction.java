package app.settings;

import android.content.Context;

import app.member.MemberRepository;
import app.member.MemberState;
import app.member.MembershipTier;
import app.plugin.PluginManager;
import core.Unit;
import coroutines.BuildersKt;
import coroutines.CoroutineScope;
import functions.Callback;
import kotlin.jvm.functions.Function1;
import runtime.MutableState2;

/**
 * Lambda: handles the membership action; a paid tier is refused until the profile is verified.
 */
public final class MembershipGateAction implements Callback {
    public final MutableState2 membershipState;
    public final MutableState2 loadingState;
    public final MutableState2 confirmState;
    public final MutableState2 uploadState;
    public final Context context;
    public final Callback onDone;
    public final PluginManager repository;
    public final Function1 onError;
    public final CoroutineScope scope;
    public final MemberState profile;
    public final MemberRepository settings;

    public MembershipGateAction(
            MutableState2 membershipState,
            MutableState2 loadingState,
            MutableState2 confirmState,
            MutableState2 uploadState,
            Context context,
            Callback onDone,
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
    public final Object invoke() {
        // A non-Free tier is refused while the profile is unverified. The fixed message goes to
        // onError, loadingState is set to false, and no task is launched.
        MembershipTier selected = (MembershipTier) membershipState.getValue();
        if (selected != MembershipTier.Free && !profile.verified) {
            onError.invoke("\u5f00\u901a\u4f1a\u5458\u9700\u5148\u5b8c\u6210\u5b9e\u540d\u8ba4\u8bc1");
            CompanionComposablesKt.setBooleanState(loadingState, false);
        } else if ((MembershipTier) membershipState.getValue() == MembershipTier.Free) {
            BuildersKt.launch(scope, null, null,
                    new FreePlanTask(repository, onError, settings, membershipState, onDone, loadingState, null), 3);
        } else {
            // confirmState is already true when MembershipPurchaseTask starts, because it is set
            // before the launch.
            confirmState.setValue(Boolean.TRUE);
            // The trailing 3 marks the two null launch arguments as defaults.
            BuildersKt.launch(scope, null, null,
                    new MembershipPurchaseTask(repository, onError, confirmState, membershipState, uploadState, context, onDone, loadingState, null), 3);
        }
        // Every branch ends here, so the caller always receives Unit.
        return Unit.INSTANCE;
    }
}
