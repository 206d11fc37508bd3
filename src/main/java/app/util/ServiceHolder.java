/*
 * Holds a delegate object and provides default hooks that do nothing: onEvent has an empty body,
 * getChild and getRoot return null, and onCommand returns false.
 */
package app.util;

import android.os.Bundle;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public class ServiceHolder {
    public Object delegate;

    public ServiceHolder(Object delegate) {
        this.delegate = delegate;
    }

    public void onEvent(int i, AccessibilityNodeInfoCompat handle, String str, Bundle bundle) {
    }

    public AccessibilityNodeInfoCompat getChild(int innerLevel) {
        return null;
    }

    public AccessibilityNodeInfoCompat getRoot() {
        return null;
    }

    public boolean onCommand(int i, int i2, Bundle bundle) {
        return false;
    }

    /**
     * This constructor leaves delegate null.
     */
    public ServiceHolder() {
    }
}
