package app.voice

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/** The avatar page's console goes to the log under the page's tag. */
class VoiceChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Log.d("WaspLive2D", "console ${consoleMessage.messageLevel()} ${consoleMessage.message()}")
        return true
    }
}
