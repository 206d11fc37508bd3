/*
 * Runnable that evaluates a script in the WebView and passes its result to a new Session built
 * from all ten captured fields, so each run gets a fresh handler. The fields are copied into that
 * Session unchanged.
 */
package app.voice;

import K.Z0_2;
import K.d0_2;

import android.webkit.WebView;

import app.assistant.AssistantPhase;

import java.util.Map;

public final class WebViewStatusProbe implements Runnable {
    public final float scale;
    public final String[] files;
    public final int max;
    public final Z0_2 stateRef;

    public final WebView webView;
    public final SearchType callback;
    public final Map params;
    public final AssistantPhase status;
    public final float[] loads;
    public final String[] states;

    public WebViewStatusProbe(float scale, int max, d0_2 stateRef, SearchType callback, WebView webView, Map params, AssistantPhase status, float[] loads, String[] states, String[] files) {
        this.webView = webView;
        this.callback = callback;
        this.params = params;
        this.status = status;
        this.scale = scale;
        this.states = states;
        this.files = files;
        this.loads = loads;
        this.max = max;
        this.stateRef = stateRef;
    }

    /**
     * The script returns an empty string when the page lacks its global status object. Otherwise
     * it returns a JSON string with ready, error, webgl, canvasCount and info, where webgl is true
     * only if a fresh canvas yields a WebGL context. evaluateJavascript delivers this value
     * JSON-encoded.
     */
    @Override
    public final void run() {
        // Reads the Live2D page status as JSON and hands it to the callback.
        this.webView.evaluateJavascript("(function(){return window.WaspLive2D?JSON.stringify({ready:!!window.WaspLive2D.ready,error:window.WaspLive2D.error||'',webgl:(function(){try{return !!(document.createElement('canvas').getContext('webgl')||document.createElement('canvas').getContext('experimental-webgl'))}catch(e){return false}})(),canvasCount:document.getElementsByTagName('canvas').length,info:window.WaspLive2D.info||null}):''})()", new Session(this.scale, this.max, (d0_2) this.stateRef, this.callback, this.webView, this.params, this.status, this.loads, this.states, this.files));
    }
}
