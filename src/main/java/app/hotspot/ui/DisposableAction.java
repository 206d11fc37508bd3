package app.hotspot.ui;

import runtime.Disposable;
import runtime.MutableState;
import runtime.SettableState;

import android.content.Context;
import android.view.View;

import java.util.List;

import layout.AttachTracker;
import navigation.NavEntry;
import platform.ConfigCallbacks;
import platform.MemoryCallbacks;
import states.ActiveState;
import states.ActiveStateWrapper;
import states.StateCallback;
import tabs.TabRegistry;
import tracking.CallbackHost;
import tracking.Listener;
import tracking.Observer;
import tracking.ObserverRegistry;
import tracking.StateEntry;
import tracking.StateHolder;
import viewtree.SavedStateTags;
import viewtree.ViewOwnerTags;

/**
 * Undo action for an earlier registration. kind picks what is undone, and target and argument must
 * have the types that kind's branch casts them to.
 */
public final class DisposableAction implements Disposable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DisposableAction(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // runtime.Disposable
    public final void dispose() {
        Listener listener;
        Object argument = this.argument;
        Object target = this.target;
        switch (this.kind) {
            case 0:
                ((androidx.lifecycle.w_2) target).e().h((androidx.lifecycle.u_2) argument);
                return;
            case 1:
                ((ObserverRegistry) target).observers.removeObserver((Observer) argument);
                return;
            case 2:
                ((CallbackHost) target).childHosts.remove((CallbackHost) argument);
                return;
            case 3:
                CallbackHost host = (CallbackHost) target;
                host.getClass();
                StateHolder stateHolder = (StateHolder) argument;
                // The entry may be missing or have no listener. In either case there is nothing to
                // remove.
                StateEntry stateEntry = (StateEntry) stateHolder.state.getValue();
                if (stateEntry != null && (listener = stateEntry.listener) != null) {
                    host.listeners.remove(listener);
                }
                return;
            case 4:
                ((CallbackHost) target).listeners.remove((Listener) argument);
                return;
            case 5:
                AttachTracker attachTracker = (AttachTracker) target;
                // The attach count is shared across users. Owners and the attach listener are
                // cleared only when it reaches zero, so at count 2 the first dispose leaves them
                // in place.
                int remaining = attachTracker.attachCount - 1;
                attachTracker.attachCount = remaining;
                if (remaining == 0) {
                    int tagKey = SavedStateTags.tagKey;
                    View view = (View) argument;
                    ViewOwnerTags.setOwner(view, null);
                    SavedStateTags.setOwner(view, null);
                    view.removeOnAttachStateChangeListener(attachTracker.attachListener);
                    return;
                }
                return;
            case 6:
                ((Context) target).getApplicationContext().unregisterComponentCallbacks((MemoryCallbacks) argument);
                return;
            case 7:
                ((Context) target).getApplicationContext().unregisterComponentCallbacks((ConfigCallbacks) argument);
                return;
            case 8:
                ((NavEntry) target).lifecycle.h((androidx.lifecycle.u_2) argument);
                return;
            case 9:
                // Every entry now held in the state list is unregistered. An empty list does
                // nothing.
                for (NavEntry navEntry : (List<NavEntry>) ((MutableState) target).getValue()) {
                    ((TabRegistry) argument).getEntries().unregister(navEntry);
                }
                return;
            default:
                SettableState settableState = (SettableState) target;
                ActiveState activeState = (ActiveState) settableState.getValue();
                // A null value means nothing is active, so the callback is not notified.
                if (activeState != null) {
                    ActiveStateWrapper activeStateWrapper = new ActiveStateWrapper(activeState);
                    StateCallback stateCallback = (StateCallback) argument;
                    if (stateCallback != null) {
                        stateCallback.onStateChanged(activeStateWrapper);
                    }
                    // Clearing afterwards makes a repeated dispose do nothing.
                    settableState.setValue(null);
                    return;
                }
                return;
        }
    }
}
