/*
 * Runs one of three settings actions on invoke. Mode 0 checks an exchange amount against the
 * balance and then launches ExchangeCoinsAction. Mode 1 launches AiConfigSaver with no checks.
 * Mode 2 saves a wake name to SharedPreferences, pushes it to a flow and launches
 * SaveSettingsTask. All three report to the user only through onResult, and invoke returns as soon
 * as any coroutine is launched.
 */
package app.settings;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

import android.content.Context;

import app.config.PluginRepository;
import app.member.MemberRepository;
import kotlin.text.StringsKt;
import kotlinx.coroutines.flow.MutableStateFlow;

import kotlin.jvm.functions.Function1;

/**
 * mode is fixed by which constructor is used: 0 for exchange, 1 for config saving, 2 for the wake
 * name. In mode 2, resultHolder holds a Context and statusHolder holds the app name flow.
 */
public final class WalletActionTask implements Function0 {
    public final int mode;
    public final Function1 onResult;
    public final CoroutineScope scope;
    public final MutableState amountField;
    public final MutableState balanceField;
    /**
     * In modes 0 and 1, resultHolder is read as the loading flag and statusHolder as the result
     * state. service is a MemberRepository in mode 0 and a PluginRepository in the other two
     * modes.
     */
    public final Object resultHolder;
    public final Object service;
    public final Object statusHolder;

    /**
     * Mode 0 needs amountField to hold a String and balanceField to hold a Number.
     */
    public WalletActionTask(MutableState amountField, MutableState balanceField, MutableState resultHolder, MutableState statusHolder,
            Function1 onResult, CoroutineScope scope, MemberRepository service) {
        mode = 0;
        this.onResult = onResult;
        this.scope = scope;
        this.amountField = amountField;
        this.balanceField = balanceField;
        this.resultHolder = resultHolder;
        this.service = service;
        this.statusHolder = statusHolder;
    }

    /**
     * In mode 2, balanceField is read as a Boolean state, not a number.
     */
    public WalletActionTask(MutableState amountField, MutableState balanceField, Context context, MutableStateFlow<String> appName,
            Function1 onResult, CoroutineScope scope, PluginRepository service) {
        mode = 2;
        this.amountField = amountField;
        this.resultHolder = context;
        this.statusHolder = appName;
        this.scope = scope;
        this.onResult = onResult;
        this.service = service;
        this.balanceField = balanceField;
    }

    /**
     * Mode 1 hands every state it receives to AiConfigSaver unchanged.
     */
    public WalletActionTask(CoroutineScope scope, PluginRepository service, Function1 onResult, MutableState amountField,
            MutableState balanceField, MutableState resultHolder, MutableState statusHolder) {
        mode = 1;
        this.scope = scope;
        this.service = service;
        this.onResult = onResult;
        this.amountField = amountField;
        this.balanceField = balanceField;
        this.resultHolder = resultHolder;
        this.statusHolder = statusHolder;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        CoroutineScope scope = this.scope;
        Object service = this.service;
        Object statusHolder = this.statusHolder;
        Object resultHolder = this.resultHolder;
        switch (this.mode) {
            case 0:
                {
                    MutableState amountField = this.amountField;
                    Double num = StringsKt.toDoubleOrNull((String) amountField.getValue());
                    Function1 onResult = this.onResult;
                    // This rejects null, zero and negative amounts. For example, "0" and "-3" are
                    // rejected, while "12.5" goes on to the balance check.
                    if (num != null && !(num <= 0.0)) {
                        double doubleValue = num;
                        MutableState balance = this.balanceField;
                        // The balance state may hold any Number. With an amount of 12.5 and a
                        // balance of 10, the user gets the insufficient-balance message and
                        // nothing is launched. With a balance of 20, the exchange starts.
                        if (doubleValue > ((Number) balance.getValue()).doubleValue()) {
                            onResult.invoke("蜂能余额不足，请先充值");
                        } else {
                            MutableState loading = (MutableState) resultHolder;
                            // The loading flag turns true on the calling thread before the
                            // coroutine starts. The flag is also passed into ExchangeCoinsAction,
                            // together with the balance, result and amount states.
                            loading.setValue(Boolean.TRUE);
                            MemberRepository repository = (MemberRepository) service;
                            MutableState result = (MutableState) statusHolder;
                            ExchangeCoinsAction exchange = new ExchangeCoinsAction(repository, num, onResult, balance, result, amountField, loading);
                            // ExchangeCoinsAction.run() is a suspend function: the launched block hands it the coroutine's continuation.
                            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, continuation) -> exchange.run(continuation));
                        }
                    } else {
                        // The same message covers empty input, non-numeric input and amounts of
                        // zero or less.
                        onResult.invoke("请输入有效兑换金额");
                    }
                    return unit;
                }
            case 1:
                {
                    MutableState loading = (MutableState) resultHolder;
                    MutableState result = (MutableState) statusHolder;
                    PluginRepository repository = (PluginRepository) service;
                    Function1 onResult = this.onResult;
                    MutableState amountField = this.amountField;
                    MutableState balanceField = this.balanceField;
                    // Mode 1 does no validation. The amount and balance fields are passed to
                    // AiConfigSaver as they are.
                    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new AiConfigSaver(repository, onResult, amountField, balanceField, loading, result));
                    return unit;
                }
            default:
                {
                    // Trimming comes first, so "  Nova  " is stored as "Nova", and a string of
                    // only spaces counts as blank.
                    String raw = StringsKt.trim((CharSequence) (String) this.amountField.getValue()).toString();
                    // A blank name becomes TorlaNo, and the name is cut to 24 characters either way.
                    String bootName = StringsKt.take(StringsKt.isBlank(raw) ? "TorlaNo" : raw, 24);
                    ((Context) resultHolder).getSharedPreferences("torlano_boot", 0).edit().putString("boot_name", bootName)
                            .putBoolean("boot_wake_mode", true).apply();
                    MutableStateFlow<String> appName = (MutableStateFlow<String>) statusHolder;
                    // The flow gets the new name at once, so its collectors see it before
                    // SaveSettingsTask finishes.
                    appName.setValue(bootName);
                    PluginRepository repository = (PluginRepository) service;
                    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SaveSettingsTask(repository, bootName));
                    // The Boolean state is cleared after the launch, whether or not the background
                    // save later succeeds.
                    this.balanceField.setValue(Boolean.FALSE);
                    String message = "唤醒名字已改为「" + bootName + "」";
                    // The confirmation message includes the saved name after trimming and
                    // truncation, so the user sees the 24-character form.
                    this.onResult.invoke(message);
                    return unit;
                }
        }
    }
}
