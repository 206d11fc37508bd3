/*
 * Composable lambda that lays out a section card with full width and a padding of 24, and places
 * the payment card renderer inside it. It keeps the eleven values it is built with. On each draw
 * it passes all of them unchanged to a new PaymentCardRenderer. The renderer therefore works on
 * the same phone, password and code states, context, callbacks, scope and member data that the
 * caller supplied here.
 */
package app.settings;

import android.content.Context;

import app.member.MemberRepository;
import app.member.MemberState;
import app.plugin.PluginManager;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.SizeKt;
import composable.ComposableLambdaFactory;
import core.Unit;
import coroutines.CoroutineScope;
import functions.Callback;
import functions.Function2;
import kotlin.jvm.functions.Function1;
import material.SectionCardKt;
import modifier.ModifierCompanion;
import runtime.Composer;
import runtime.MutableState2;

/**
 * Lambda: composable content hosting the payment card in a padded, full-width section.
 */
public final class AuthFormContent implements Function2 {
    public final MemberState profile;
    public final MutableState2 codeState;
    public final MutableState2 stateD;
    public final Context context;
    public final Callback onDone;
    public final PluginManager repository;
    public final Function1 onError;
    public final CoroutineScope scope;
    public final MutableState2 phoneState;
    public final MemberRepository settings;
    public final MutableState2 passwordState;

    public AuthFormContent(
            MutableState2 phoneState,
            MutableState2 passwordState,
            MutableState2 codeState,
            MutableState2 stateD,
            Context context,
            Callback onDone,
            PluginManager repository,
            Function1 onError,
            CoroutineScope scope,
            MemberState profile,
            MemberRepository settings
    ) {
        this.phoneState = phoneState;
        this.passwordState = passwordState;
        this.codeState = codeState;
        this.stateD = stateD;
        this.context = context;
        this.onDone = onDone;
        this.repository = repository;
        this.onError = onError;
        this.scope = scope;
        this.profile = profile;
        this.settings = settings;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        // Drawing is skipped only when the low two bits of the second argument equal 2 and the
        // composer reports that it is skipping. For example, 6 (binary 110) has low bits 2 and can
        // skip, while 7 (low bits 3) always draws.
        if ((((Number) obj2).intValue() & 3) != 2 || !composer.isSkipping()) {
            // A fresh PaymentCardRenderer is built on every draw and wrapped by
            // ComposableLambdaFactory with the current composer before SectionCard receives it
            // along with the flag value 390.
            SectionCardKt.SectionCard(PaddingKt.padding(SizeKt.fillMaxWidth(ModifierCompanion.INSTANCE, 1.0f), 24, 0.0f, 2), null, ComposableLambdaFactory.composableLambda(-481921, new PaymentCardRenderer(
                    phoneState,
                    passwordState,
                    codeState,
                    stateD,
                    context,
                    onDone,
                    repository,
                    onError,
                    scope,
                    profile,
                    settings
            ), composer), composer, 390);
        } else {
            // Nothing is drawn on this path; the composer jumps past the whole group.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
