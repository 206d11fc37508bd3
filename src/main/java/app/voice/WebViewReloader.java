/*
 * Runnable that invalidates the WebView so it redraws; the mode 0 branch and the default branch
 * make the same call, so mode does not change the result.
 */
package app.voice;

import android.webkit.WebView;

public final class WebViewReloader implements Runnable {
    public final int mode;
    public final WebView webView;

    public WebViewReloader(WebView webView, int i) {
        this.mode = i;
        this.webView = webView;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.webView.invalidate();
                return;
            default:
                this.webView.invalidate();
                return;
        }
    }
}
