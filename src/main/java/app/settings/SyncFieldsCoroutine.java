/*
 * Fills blank AI settings fields from a stored engine configuration while keeping anything already
 * typed. The configuration and the four field states are captured at construction. Each call then
 * checks the four fields one by one against the configuration's base URL, API key, model and
 * provider.
 */
package app.settings;

import androidx.compose.runtime.MutableState;

import config.EngineConfig;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * Prefills empty form fields from the stored engine config; it never suspends, so it runs as a
 * plain call.
 */
public final class SyncFieldsCoroutine implements Function0<Unit> {
    public final MutableState baseUrlState;
    public final MutableState configState;
    public final MutableState keyState;
    public final MutableState modelState;
    public final MutableState nameState;

    /**
     * Parameter order fixes the mapping: config, then base URL, API key, model and provider.
     */
    public SyncFieldsCoroutine(MutableState aiConfigState, MutableState mutableState, MutableState mutableState2, MutableState mutableState3, MutableState mutableState4) {
        this.configState = aiConfigState;
        this.baseUrlState = mutableState;
        this.keyState = mutableState2;
        this.modelState = mutableState3;
        this.nameState = mutableState4;
    }

    @Override
    public final Unit invoke() {
        EngineConfig engineConfig = (EngineConfig) this.configState.getValue();
        // A null configuration leaves every field untouched, and the call still returns Unit.
        if (engineConfig != null) {
            MutableState mutableState = this.baseUrlState;
            // isBlank treats empty and whitespace-only text alike, so a field holding "  " is
            // replaced while one holding "m1" is kept. Each field is expected to hold a String;
            // any other type fails the cast.
            if (StringsKt.isBlank((String) mutableState.getValue())) {
                mutableState.setValue(engineConfig.getBaseUrl());
            }
            // Each field is checked on its own, so filling one field never depends on whether
            // another was filled.
            MutableState mutableState2 = this.keyState;
            if (StringsKt.isBlank((String) mutableState2.getValue())) {
                mutableState2.setValue(engineConfig.getApiKey());
            }
            MutableState mutableState3 = this.modelState;
            if (StringsKt.isBlank((String) mutableState3.getValue())) {
                mutableState3.setValue(engineConfig.getModel());
            }
            MutableState mutableState4 = this.nameState;
            if (StringsKt.isBlank((String) mutableState4.getValue())) {
                mutableState4.setValue(engineConfig.getProvider());
            }
        }
        return Unit.INSTANCE;
    }
}
