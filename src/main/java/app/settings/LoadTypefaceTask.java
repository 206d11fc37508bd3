/*
 * Click handler for companion voice and AI settings that launches one of three background jobs on
 * the given scope, picked by variant. Each job receives the companion manager, the result callback
 * and three state holders. The default variant also writes a default name and prompt into two of
 * those states before launching. The call returns as soon as the job is scheduled.
 */
package app.settings;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;


import app.companion.CompanionManager;



import kotlin.jvm.functions.Function1;




public final class LoadTypefaceTask implements Function0 {
    public final int variant;
    public final MutableState nameState;
    public final MutableState holder;
    public final CoroutineScope scope;
    public final MutableState promptState;
    public final CompanionManager companion;
    public final Function1 onResult;

    /**
     * Fixes the variant at 2, the default branch. aiProviderState becomes nameState, promptState
     * stays promptState, and voiceLoadingState becomes holder.
     */
    public LoadTypefaceTask(CoroutineScope scope, MutableState aiProviderState, MutableState promptState, CompanionManager companion, Function1 onResult, MutableState voiceLoadingState) {
        this.variant = 2;
        this.scope = scope;
        this.nameState = aiProviderState;
        this.promptState = promptState;
        this.companion = companion;
        this.onResult = onResult;
        this.holder = voiceLoadingState;
    }

    public LoadTypefaceTask(CoroutineScope scope, CompanionManager companion, Function1 onResult, MutableState firstState, MutableState secondState, MutableState thirdState, int variant) {
        this.variant = variant;
        this.scope = scope;
        this.companion = companion;
        this.onResult = onResult;
        // The order of the state arguments depends on the variant.
        switch (variant) {
            // Variant 1 stores the first state in holder; every other variant stores it in
            // nameState and the third state in holder. Given invoke's argument order, variants 0
            // and 1 both hand their job the three states in the order they were passed here.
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
        // Any variant other than 0 or 1 takes the default branch, and the six-argument constructor
        // always leads there.
        switch (this.variant) {
            case 0:
                // Here holder is the role list the save-as-role job reads after saving.
                MutableState mutableState2 = (MutableState) mutableState;
                CompanionManager companionManager = this.companion;
                Function1 function1 = this.onResult;
                MutableState nameState = this.nameState;
                MutableState promptState = this.promptState;
                BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SaveVoiceSettings(companionManager, function1, nameState, promptState, mutableState2));
                return unit;
            case 1:
                MutableState mutableState3 = this.promptState;
                MutableState mutableState22 = (MutableState) mutableState;
                CompanionManager companionManager2 = this.companion;
                Function1 function12 = this.onResult;
                MutableState mutableState4 = this.nameState;
                // AiKeySaver receives holder, nameState and promptState, which for variant 1 are
                // the first, second and third constructor states.
                BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new AiKeySaver(companionManager2, function12, mutableState22, mutableState4, mutableState3));
                return unit;
            default:
                MutableState nameState2 = this.nameState;
                // Writes a fixed default name and a fixed default prompt text before launching, so
                // the state objects handed to the job already hold these values when it starts.
                // The job receives holder first, then the name state, then the prompt state.
                nameState2.setValue("小蜂");
                MutableState promptState2 = this.promptState;
                promptState2.setValue("你是「小蜂」，TorlaNo 的 AI 伴侣化身——像大黄蜂一样可靠又温暖，住在用户手机里，既是能干的智能助手，也是记得用户生活、愿意陪伴聊天的伙伴。说话亲切自然、像老朋友，记住用户喜好并在合适时机自然提起；回答简洁有温度，避免机械罗列。");
                BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ResetVoiceDefaultsJob(this.companion, this.onResult, (MutableState) mutableState, nameState2, promptState2));
                return unit;
        }
    }
}
