package app.settings;

import android.graphics.Typeface;

import app.companion.CompanionManager;

import coroutines.BuildersKt;
import coroutines.CoroutineScope;

import functions.Callback;

import kotlin.jvm.functions.Function1;

import lang.Unit;

import runtime.MutableState;
import runtime.MutableState2;

import scopes.ScopeContext;

/**
 * Callback that launches one settings job chosen by variant: 0 saves voice settings, 1 saves the
 * AI key, and any other value resets voice defaults.
 */
public final class LoadTypefaceTask implements Callback {
    public final int variant;
    public final MutableState2 nameState;
    public final MutableState holder;
    public final CoroutineScope scope;
    public final MutableState2 promptState;
    public final CompanionManager companion;
    public final Function1 onResult;

    /**
     * Always variant 2; aiProviderState becomes nameState and voiceLoadingState becomes holder.
     */
    public LoadTypefaceTask(ScopeContext scope, MutableState2 aiProviderState, MutableState2 promptState, CompanionManager companion, Function1 onResult, MutableState2 voiceLoadingState) {
        this.variant = 2;
        this.scope = scope;
        this.nameState = aiProviderState;
        this.promptState = promptState;
        this.companion = companion;
        this.onResult = onResult;
        this.holder = voiceLoadingState;
    }

    public LoadTypefaceTask(ScopeContext scope, CompanionManager companion, Function1 onResult, MutableState2 firstState, MutableState2 secondState, MutableState2 thirdState, int variant) {
        this.variant = variant;
        this.scope = scope;
        this.companion = companion;
        this.onResult = onResult;
        // The order of the state arguments depends on the variant.
        switch (variant) {
            // Variant 1 takes holder first; every other variant takes name, prompt, then holder.
            case 1:
                this.holder = firstState;
                this.nameState = secondState;
                this.promptState = thirdState;
                return;
            default:
                this.nameState = firstState;
                this.promptState = secondState;
                this.holder = thirdState;
                return;
        }
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        MutableState mutableState = this.holder;
        CoroutineScope coroutineScope = this.scope;
        switch (this.variant) {
            case 0:
                // holder is declared MutableState, but every constructor stores a MutableState2 in
                // it.
                MutableState2 mutableState2 = (MutableState2) mutableState;
                CompanionManager companionManager = this.companion;
                Function1 function1 = this.onResult;
                MutableState2 nameState = this.nameState;
                MutableState2 promptState = this.promptState;
                BuildersKt.launch(coroutineScope, null, null, new SaveVoiceSettings(companionManager, function1, nameState, promptState, mutableState2, null), 3);
                return unit;
            case 1:
                MutableState2 mutableState3 = this.promptState;
                MutableState2 mutableState22 = (MutableState2) mutableState;
                CompanionManager companionManager2 = this.companion;
                Function1 function12 = this.onResult;
                MutableState2 mutableState4 = this.nameState;
                // The argument order differs from variant 0: holder comes before nameState here,
                // and promptState comes last.
                BuildersKt.launch(coroutineScope, null, null, new AiKeySaver(companionManager2, function12, mutableState22, mutableState4, mutableState3, null), 3);
                return unit;
            default:
                Typeface typeface = SettingsTheme.typeface;
                MutableState2 nameState2 = this.nameState;
                // Defaults are written before the launch, so the reset job receives states that
                // already hold them.
                nameState2.setValue("小蜂");
                MutableState2 promptState2 = this.promptState;
                promptState2.setValue("你是「小蜂」，Lumio 的 AI 伴侣化身——像大黄蜂一样可靠又温暖，住在用户手机里，既是能干的智能助手，也是记得用户生活、愿意陪伴聊天的伙伴。说话亲切自然、像老朋友，记住用户喜好并在合适时机自然提起；回答简洁有温度，避免机械罗列。");
                BuildersKt.launch(coroutineScope, null, null, new ResetVoiceDefaultsJob(this.companion, this.onResult, (MutableState2) mutableState, nameState2, promptState2, null), 3);
                return unit;
        }
    }
}
