package app.settings;

import android.content.Context;
import android.graphics.Typeface;

import data.PluginRepository;
import app.member.MemberRepository;
import app.plugin.PluginManager;

import kotlin.jvm.functions.Function1;

/**
 * mode is fixed by which constructor is used: 0 for exchange, 1 for config saving, 2 for the wake
 * name. In mode 2, resultHolder holds a Context and statusHolder holds a PluginManager.
 */
public final class WalletActionTask implements f3.a_2 {
    public final int mode;
    public final Function1 onResult;
    public final p3.y_2 scope;
    public final K.d0_2 amountField;
    public final K.d0_2 balanceField;
    public final Object resultHolder;
    public final Object service;
    public final Object statusHolder;

    public WalletActionTask(K.d0_2 amountField, K.d0_2 balanceField, K.d0_2 resultHolder, K.d0_2 statusHolder,
            Function1 onResult, u3.d_2 scope, MemberRepository service) {
        mode = 0;
        this.onResult = onResult;
        this.scope = scope;
        this.amountField = amountField;
        this.balanceField = balanceField;
        this.resultHolder = resultHolder;
        this.service = service;
        this.statusHolder = statusHolder;
    }

    public WalletActionTask(K.d0_2 amountField, K.d0_2 balanceField, Context context, PluginManager pluginManager,
            Function1 onResult, u3.d_2 scope, PluginRepository service) {
        mode = 2;
        this.amountField = amountField;
        this.resultHolder = context;
        this.statusHolder = pluginManager;
        this.scope = scope;
        this.onResult = onResult;
        this.service = service;
        this.balanceField = balanceField;
    }

    public WalletActionTask(u3.d_2 scope, PluginRepository service, Function1 onResult, K.d0_2 amountField,
            K.d0_2 balanceField, K.d0_2 resultHolder, K.d0_2 statusHolder) {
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
        S2.E unit = S2.E.a;
        p3.y_2 scope = this.scope;
        Object service = this.service;
        Object statusHolder = this.statusHolder;
        Object resultHolder = this.resultHolder;
        switch (this.mode) {
            case 0:
                {
                    Typeface typeface = SettingsStyle.typeface;
                    K.d0_2 amountField = this.amountField;
                    Double num = n3.p_2.M((String) amountField.getValue());
                    Function1 onResult = this.onResult;
                    // Rejects text that does not parse (null) and amounts at or below zero.
                    if (num != null && !(num <= 0.0)) {
                        double doubleValue = num;
                        K.d0_2 balance = this.balanceField;
                        // An amount equal to the balance is allowed. With a balance of 10, an
                        // amount of 10 proceeds and 10.5 is refused.
                        if (doubleValue > ((Number) balance.getValue()).doubleValue()) {
                            onResult.invoke("蜂能余额不足，请先充值");
                        } else {
                            K.d0_2 loading = (K.d0_2) resultHolder;
                            // Loading is set before the exchange job is launched, so the flag is
                            // already on while the job is pending.
                            loading.setValue(Boolean.TRUE);
                            MemberRepository repository = (MemberRepository) service;
                            K.d0_2 result = (K.d0_2) statusHolder;
                            p3.A_2.r(scope, null, null,
                                    new ExchangeCoinsAction(repository, num, onResult, balance, result, amountField, loading, null), 3);
                        }
                    } else {
                        onResult.invoke("请输入有效兑换金额");
                    }
                    return unit;
                }
            case 1:
                {
                    K.d0_2 loading = (K.d0_2) resultHolder;
                    K.d0_2 result = (K.d0_2) statusHolder;
                    PluginRepository repository = (PluginRepository) service;
                    Function1 onResult = this.onResult;
                    K.d0_2 amountField = this.amountField;
                    K.d0_2 balanceField = this.balanceField;
                    p3.A_2.r(scope, null, null,
                            new AiConfigSaver(repository, onResult, amountField, balanceField, loading, result, null), 3);
                    return unit;
                }
            default:
                {
                    Typeface typeface = SettingsStyle.typeface;
                    String raw = n3.j_2.Q0((String) this.amountField.getValue()).toString();
                    // When o0 holds for the processed text, the name TorlaNo is used instead, and
                    // N0 is applied with 24 either way.
                    String bootName = n3.j_2.N0(24, n3.j_2.o0(raw) ? "TorlaNo" : raw);
                    ((Context) resultHolder).getSharedPreferences("torlano_boot", 0).edit().putString("boot_name", bootName)
                            .putBoolean("boot_wake_mode", true).apply();
                    s3.Z_2 appName = ((PluginManager) statusHolder).appName;
                    // The preference and appName are both updated before the repository save is
                    // launched, so they change even if that job has not run yet.
                    appName.m(null, bootName);
                    PluginRepository repository = (PluginRepository) service;
                    p3.A_2.r(scope, null, null, new SaveSettingsTask(repository, bootName, null), 3);
                    // Reports the new name after the save is launched but without waiting for it.
                    this.balanceField.setValue(Boolean.FALSE);
                    String message = "唤醒名字已改为「" + bootName + "」";
                    this.onResult.invoke(message);
                    return unit;
                }
        }
    }
}
