/*
 * A no-argument action whose behavior depends on kind, and kind is fixed by which of the three
 * constructors built it. Kind 0 calls VoiceScreenKt.wakeUp. Kind 1 checks that the text in flow is
 * 11 characters long and, if so, launches a LoginCoroutine. Kind 2 launches a PluginInstaller when
 * flow is true and otherwise calls clearSession. The Object fields hold different types for each
 * kind, and invoke casts them back, so what a field means depends on the constructor used.
 */
package app.voice;

import K.d0_2;

import android.content.Context;

import app.agent.AgentController;
import app.api.ApiClient;
import app.audio.AudioCapture;
import app.settings.LoginCoroutine;
import app.backup.PluginInstaller;
import app.backup.SkillPlugin;
import app.services.AppServices;
import app.speech.EngineState;
import app.speech.SpeechRecognizer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineScope;

public final class DeferredAction implements Function0 {
    /**
     * Only 0, 1 or 2, each set by one constructor; invoke handles 2 in its default branch.
     */
    public final int kind;
    public final CoroutineScope scope;
    public final d0_2 flow;
    public final d0_2 busy;
    public final d0_2 status;
    public final Object api;
    public final Object context;
    public final Object payload;
    public final Object prefs;
    public final Object listener;

    /**
     * Kind 1 constructor: api holds the message callback, context holds the ApiClient, payload and
     * prefs hold further state holders, and listener holds the completion callback.
     */
    public DeferredAction(Function1 function1, u3.d_2 scopeContext, d0_2 flow, d0_2 busy, ApiClient apiClient, d0_2 status, d0_2 payload, d0_2 prefs, Function0 callback) {
        this.kind = 1;
        this.api = function1;
        this.scope = scopeContext;
        this.flow = flow;
        this.busy = busy;
        this.context = apiClient;
        this.status = status;
        this.payload = payload;
        this.prefs = prefs;
        this.listener = callback;
    }

    /**
     * Kind 0 constructor: despite the field names, payload holds the EngineState, prefs the
     * AudioCapture and listener the AgentController.
     */
    public DeferredAction(CoroutineScope coroutineScope, AppServices appServices, Context context, d0_2 flow, EngineState engineState, AudioCapture audioCapture, AgentController agentController, d0_2 busy, d0_2 status) {
        this.kind = 0;
        this.scope = coroutineScope;
        this.api = appServices;
        this.context = context;
        this.flow = flow;
        this.payload = engineState;
        this.prefs = audioCapture;
        this.listener = agentController;
        this.busy = busy;
        this.status = status;
    }

    /**
     * Kind 2 constructor: payload holds the SkillPlugin, prefs holds the U.v_2 value and listener
     * holds a further state holder, and invoke passes them all on.
     */
    public DeferredAction(SkillPlugin skillPlugin, AppServices appServices, d0_2 flow, CoroutineScope coroutineScope, Context context, U.v_2 toggleMap, d0_2 busy, d0_2 status, d0_2 listener) {
        this.kind = 2;
        this.payload = skillPlugin;
        this.api = appServices;
        this.flow = flow;
        this.scope = coroutineScope;
        this.context = context;
        this.prefs = toggleMap;
        this.busy = busy;
        this.status = status;
        this.listener = listener;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                d0_2 status = this.status;
                // payload arrived as an EngineState, so both the cast to SpeechRecognizer and the
                // cast back to EngineState hold.
                VoiceScreenKt.wakeUp(this.scope, (AppServices) this.api, (Context) this.context, this.flow, (EngineState) ((SpeechRecognizer) this.payload), (AudioCapture) this.prefs, (AgentController) this.listener, this.busy, status);
                return Unit.INSTANCE;
            case 1:
                // flow must hold a non-null String. Only the character count is checked, so any
                // 11-character text passes whether or not it is all digits, while a 10-character
                // number such as "1380013800" gets the prompt.
                boolean validLength = ((String) this.flow.getValue()).length() == 11;
                Function1 function1 = (Function1) this.api;
                if (!validLength) {
                    // When the length is wrong, the callback receives the prompt text and nothing
                    // else happens; busy is left as it was.
                    function1.invoke("请输入 11 位手机号");
                } else {
                    // busy is raised before the launch, and the same holder is also passed into
                    // LoginCoroutine.
                    m0.c_2.c(this.busy, true);
                    p3.A_2.r(this.scope, null, null, new LoginCoroutine(function1, (ApiClient) this.context, this.status, (d0_2) this.payload, this.busy, this.flow, (d0_2) this.prefs, (Function0) this.listener, null), 3);
                }
                return Unit.INSTANCE;
            default:
                // For this kind flow holds a Boolean: true launches PluginInstaller with the
                // plugin id, and false only calls clearSession.
                boolean booleanValue = ((Boolean) this.flow.getValue()).booleanValue();
                AppServices appServices = (AppServices) this.api;
                if (booleanValue) {
                    String id = ((SkillPlugin) this.payload).id;
                    m0.c_2.l();
                    p3.A_2.r(this.scope, null, null, new PluginInstaller(appServices, (Context) this.context, id, (U.v_2) this.prefs, this.busy, this.status, (d0_2) this.listener, null), 3);
                } else {
                    appServices.clearSession();
                }
                return Unit.INSTANCE;
        }
    }
}
