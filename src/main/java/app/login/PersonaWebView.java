/*
 * A WebView whose touch handler returns false without calling super, so WebView touch processing
 * never runs and every touch is reported as not consumed.
 */
package app.login;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

public final class PersonaWebView extends WebView {
    public PersonaWebView(Context context) {
        super(context);
    }

    // Touch input is ignored.
    @Override // android.webkit.WebView, android.view.View
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        return false;
    }
}
