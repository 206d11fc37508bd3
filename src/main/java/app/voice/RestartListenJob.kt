/*
 * Retries input submission after an 800 ms pause by calling submitInput with the same shared
 * states. The attempt count is raised by one, so a first retry from attempt 1 arrives as attempt
 * 2. Any limit on attempts rests with submitInput, since this job always resubmits.
 */
package app.voice

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.agent.AgentController
import app.agent.AgentState
import kotlinx.coroutines.Job
import app.plugin.PluginManager
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class RestartListenJob(
    val attempt: Int,
    val scope: CoroutineScope,
    val session: PluginManager,
    val context: Context,
    val transcript: MutableState<String>,
    val agentState: State<AgentState>,
    val retryJob: MutableState<Job?>,
    val controller: AgentController
) {

    suspend fun run() {
        // 稍等片刻，再以下一次尝试重新提交
        delay(800)
        submitInput(
            scope,
            session,
            context,
            transcript,
            agentState,
            retryJob,
            controller,
            attempt + 1
        )
    }
}
