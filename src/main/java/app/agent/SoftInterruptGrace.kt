/*
 * Waits two seconds, then resumes the controller only if it is still soft-interrupted, logging the
 * expiry first.
 */
package app.agent

internal class SoftInterruptGrace(private val controller: AgentController) {
    suspend operator fun invoke() {
        kotlinx.coroutines.delay(2000)
        if (controller.softInterrupted) {
            android.util.Log.d("TorlaNo", "SOFT-INTERRUPT grace expired -> resume")
            controller.resumeAfterInterrupt()
        }
    }
}
