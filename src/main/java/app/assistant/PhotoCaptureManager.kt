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
        // Only one request is held, and a newer one replaces and cancels the older one; a call
        // clears the slot only while it still holds its own request.
        val request = Pair(cameraId, deferred)
        currentRequest.getAndSet(request)?.second?.cancel(CancellationException("拍照取消"))
        return try {
            deferred.await()
        } finally {
            currentRequest.compareAndSet(request, null)
        }
    }
}
