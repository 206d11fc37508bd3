/*
 * Runs real agent turns from the app container against the local stubs: the session settings aim
 * the provider at StubServers, where LlmStub turns pc_remote text into a tool call and, after the
 * tool result, replies with 结果： plus that result, while PcGatewayStub records each handshake and
 * command it gets.
 */
package gateway

import androidx.test.core.app.ApplicationProvider
import com.torlano.app.WaspApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PcGatewayStub
import stubs.StubServers

/** From the start (the app's container): asking the agent for the PC status finds the local gateway stand-in and commands it. */
@RunWith(RobolectricTestRunner::class)
class PcRemoteTurnTest {
    private val app: WaspApplication = ApplicationProvider.getApplicationContext()

    /**
     * Polls every 20 ms for up to 15 s until the agent is idle and two new messages exist, then
     * returns the last message even if the wait ran out.
     */
    private fun turn(text: String): String {
        val agent = app.container.agentController
        val before = agent.chat.store.messages.value.size
        runBlocking { agent.sendInput(text) }
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end && (agent.state.value.busy || agent.chat.store.messages.value.size < before + 2)) Thread.sleep(20)
        return agent.chat.store.messages.value.last().content
    }

    @Test
    fun askingForThePcStatusDiscoversTheGatewayAndCommandsIt() {
        StubServers.start()
        app.container.sessionStore.apply {
            put("provider", "deepseek"); put("api_key", "sk-local"); put("base_url", StubServers.localBaseUrl + "/v1")
        }
        app.container.speechMuted.value = true

        // PcGatewayStub.tasks lives for the whole JVM, so the handshakes are counted before the
        // turn and exactly one more is expected after it.
        val handshakes = PcGatewayStub.tasks.values.count { it == "handshake" }
        assertEquals("结果：{\"ok\":true,\"result\":\"PC 已连接 ${StubServers.ip}\"}", turn("pc_remote action=status"))
        assertEquals(handshakes + 1, PcGatewayStub.tasks.values.count { it == "handshake" })

        val sent = turn("pc_remote action=send command=打开记事本")
        val taskId = Regex("任务 (task-[^）]+)").find(sent)!!.groupValues[1]
        assertEquals("打开记事本", PcGatewayStub.tasks[taskId])
        app.container.agentController.shutdown()
    }
}
