package app.settings;

import android.graphics.Typeface;

import app.regex.StringHelpers;
import app.repository.EngineConfig;

import continuation.Continuation;

import coroutines.CoroutineScope;

import functions.Function2;

import intrinsics.CoroutineSingletons;

import lambdas.SuspendLambda;

import lang.Unit;

import runtime.MutableState2;

import stdlib.ResultKt;

/**
 * Prefills empty form fields from the stored engine config; it never suspends, so it finishes on
 * its first resume.
 */
public final class SyncFieldsCoroutine extends SuspendLambda implements Function2 {
    public final MutableState2 baseUrlState;
    public final MutableState2 configState;
    public final MutableState2 keyState;
    public final MutableState2 modelState;
    public final MutableState2 nameState;

    /**
     * Parameter order fixes the mapping: config, then base URL, API key, model and name.
     */
    public SyncFieldsCoroutine(MutableState2 aiConfigState, MutableState2 mutableState, MutableState2 mutableState2, MutableState2 mutableState3, MutableState2 mutableState4, Continuation continuation) {
        super(2, continuation);
        this.configState = aiConfigState;
        this.baseUrlState = mutableState;
        this.keyState = mutableState2;
        this.modelState = mutableState3;
        this.nameState = mutableState4;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new SyncFieldsCoroutine(this.configState, this.baseUrlState, this.keyState, this.modelState, this.nameState, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        SyncFieldsCoroutine coroutine = (SyncFieldsCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        Typeface typeface = SettingsTheme.typeface;
        EngineConfig engineConfig = (EngineConfig) this.configState.getValue();
        // With no stored config, nothing changes.
        if (engineConfig != null) {
            MutableState2 mutableState = this.baseUrlState;
            // Only blank fields are filled, so text the user already typed is never overwritten.
            // Each field is checked on its own: a blank model beside a filled key takes only the
            // config's model.
            if (StringHelpers.isBlank((String) mutableState.getValue())) {
                mutableState.setValue(engineConfig.baseUrl);
            }
            MutableState2 mutableState2 = this.keyState;
            if (StringHelpers.isBlank((String) mutableState2.getValue())) {
                mutableState2.setValue(engineConfig.apiKey);
            }
            MutableState2 mutableState3 = this.modelState;
            if (StringHelpers.isBlank((String) mutableState3.getValue())) {
                mutableState3.setValue(engineConfig.model);
            }
            MutableState2 mutableState4 = this.nameState;
            if (StringHelpers.isBlank((String) mutableState4.getValue())) {
                mutableState4.setValue(engineConfig.name);
            }
        }
        return Unit.INSTANCE;
    }
}
