package app.hotspot.ui;

import runtime.IndexState;
import runtime.SettableState;

import android.content.Context;

import java.util.List;

import kotlin.jvm.functions.Function1;

import app.agent.SearchItem;
import app.api.ApiClient;
import app.audio.VideoPlayerView;
import plugin.SyncAction;
import app.settings.WeChatAuthAction;
import app.ui.AppComposables;

import concurrent.BuildersKt;
import concurrent.CoroutineScope;

import contexts.ScopeContext;

/**
 * Click callback. kind chooses between reporting a search item, starting authorization and
 * starting a sync. The Object slots hold different types per kind, as set by the matching
 * constructor.
 */
public final class LaunchActionLambda implements lambdas.Callback {
    public final int kind;
    public final SettableState state;
    public final Object callback;
    public final Object source;
    public final Object target;
    public final Object scope;

    public LaunchActionLambda(SettableState state, lambdas.Function2 function2, SearchItem searchItem, SettableState targetState, IndexState indexState) {
        this.kind = 0;
        this.state = state;
        this.callback = function2;
        this.source = searchItem;
        this.target = targetState;
        this.scope = indexState;
    }

    @Override // lambdas.Callback
    public final Object invoke() {
        String url;
        int kind = this.kind;
        SettableState state = this.state;
        Object target = this.target;
        Object source = this.source;
        Object scope = this.scope;
        Object callback = this.callback;
        switch (kind) {
            case 0:
                // Any player is released and the target flag is cleared before the callback runs.
                VideoPlayerView videoPlayerView = (VideoPlayerView) state.getValue();
                if (videoPlayerView != null) {
                    videoPlayerView.release();
                }
                Boolean bool = Boolean.FALSE;
                ((SettableState) target).setValue(bool);
                SearchItem searchItem = (SearchItem) source;
                // A missing item or url is passed on as an empty string, so the callback never
                // receives null.
                String link = (searchItem == null || (url = searchItem.url) == null) ? "" : url;
                Integer index = (Integer) ((IndexState) scope).getIndex();
                ((lambdas.Function2) callback).invoke(link, index);
                return core.Unit.INSTANCE;
            case 1:
                // The flag is set before launching, so it is already true while the action runs.
                AppComposables.setFlag(state, true);
                Context context = (Context) source;
                Function1 function1 = (Function1) scope;
                ApiClient apiClient = (ApiClient) callback;
                // A null context and start with mask 3 take launch's defaults. The same applies to
                // the sync launch below.
                BuildersKt.launch((CoroutineScope) target, null, null, new WeChatAuthAction(apiClient, context, function1, state, null), 3);
                return core.Unit.INSTANCE;
            default:
                SettableState stateValue = this.state;
                SettableState targetState = (SettableState) this.target;
                List list = (List) this.source;
                IndexState indexState = (IndexState) this.scope;
                BuildersKt.launch((CoroutineScope) this.callback, null, null, new SyncAction(list, indexState, stateValue, targetState, null), 3);
                return core.Unit.INSTANCE;
        }
    }

    public LaunchActionLambda(ScopeContext scopeContext, SettableState state, ApiClient apiClient, Context context, Function1 function1) {
        this.kind = 1;
        this.target = scopeContext;
        this.state = state;
        this.callback = apiClient;
        this.source = context;
        this.scope = function1;
    }

    /**
     * Kind-2 layout: the coroutine scope sits in the callback slot and the list in source.
     */
    public LaunchActionLambda(ScopeContext scopeContext, List list, IndexState indexState, SettableState state, SettableState targetState) {
        this.kind = 2;
        this.callback = scopeContext;
        this.source = list;
        this.scope = indexState;
        this.state = state;
        this.target = targetState;
    }
}
