package app.voice

import app.plugin.AppServices
import kotlinx.coroutines.delay

suspend fun wakeWaitTask(hub: AppServices) {
        // Polls every 120 ms with no limit; bootWakeTask bounds it with withTimeout.
        while (!hub.isReady.value) delay(120)
}
