package app.voice

import K.Z0_2
import K.d0_2
import app.agent.AgentController
import app.plugin.AppServices
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class RestartListenJob(
    val attempt: Int,
    val scope: CoroutineScope,
    val session: AppServices,
    val context: Context,
    val listening: d0_2,
    val hint: Z0_2,
    val status: d0_2,
    val controller: AgentController
) {

    suspend fun run() {
        // 稍等片刻，再以下一次尝试重新提交
        delay(800)
        submitInput(
            scope,
            session,
            context,
            listening,
            hint,
            status,
            controller,
            attempt + 1
        )
    }
}
