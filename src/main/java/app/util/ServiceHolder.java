package app.util;

import android.os.Bundle;

/**
 * Base implementations do nothing: no children or root, and commands are not handled.
 */
public class ServiceHolder {
    public Object delegate;

    public ServiceHolder(Object delegate) {
        this.delegate = delegate;
    }

    public void onEvent(int i, e1.h_2 handle, String str, Bundle bundle) {
    }

    public e1.h_2 getChild(int innerLevel) {
        return null;
    }

    public e1.h_2 getRoot() {
        return null;
    }

    public boolean onCommand(int i, int i2, Bundle bundle) {
        return false;
    }

    public ServiceHolder() {
    }
}
