package gateway

import api.LlmClient2
import app.store.KeyValueStore
import discovery.PcDiscoverer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.PcGatewayStub
import stubs.StubServers

/** The gateway found on the stand-ins' address (the stand-in of stubs/server) takes a command and returns its task id. */
@RunWith(RobolectricTestRunner::class)
class PcGatewayTest {
    @Test
    fun aCommandIsSentAndItsTaskIdReturned() = runBlocking {
        StubServers.start()
        val gateway = PcGateway(PcDiscoverer(), KeyValueStore(RuntimeEnvironment.getApplication()), LlmClient2())
        // Asking for the status finds the PC and shakes hands with it.
        val status = gateway.status().first()
        assertTrue(status.connected)
        assertEquals("handshake", PcGatewayStub.tasks[status.handshakeToken])
        val taskId = gateway.send("打开记事本")
        assertEquals("打开记事本", PcGatewayStub.tasks[taskId])
    }
}
