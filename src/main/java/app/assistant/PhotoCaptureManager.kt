package app.assistant

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred

/**
 * 拍照協調：通過 CompletableDeferred 讓調用端等待拍照結果，
 * 此處記錄「在途請求」以便外部完成或取消。
 */
object PhotoCaptureManager {
    @JvmField
    val currentRequest = AtomicReference<Pair<String, CompletableDeferred<Any?>>?>(null)

    /**
     * Cancelling makes the pending await throw, and its finally block clears the slot.
     */
    fun cancelCurrent() {
        currentRequest.get()?.second?.cancel(CancellationException("拍照取消"))
    }

    suspend fun takePhoto(cameraId: String): Any? {
        val deferred = CompletableDeferred<Any?>()
        // Only one request is held, and a newer one replaces it; whichever call ends first clears
        // the slot for both.
        currentRequest.set(Pair(cameraId, deferred))
        return try {
            deferred.await()
        } finally {
            currentRequest.set(null)
        }
    }
}
