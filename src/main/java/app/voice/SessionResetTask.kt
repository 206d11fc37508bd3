package app.voice

import app.plugin.AppServices

suspend fun sessionResetTask(hub: AppServices) {
        // Any Throwable from the reset is swallowed here.
        try { hub.recognizer.value.resetSession(null) } catch (e: Throwable) {}
}
