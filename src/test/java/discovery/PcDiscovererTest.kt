package discovery

import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubServers

/**
 * Discovery on 127.0.0.1 (surefire sets pc.discovery.address): the PC gateway stand-in of
 * stubs/server answers on the default port; a silent socket of the test stands for no PC.
 */
class PcDiscovererTest {
    private val silent = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))

    @After
    fun close() = silent.close()

    @Test
    fun theGatewayIsFoundAndReported() = runBlocking {
        StubServers.start()
        val discoverer = PcDiscoverer()
        discoverer.discoverPc()
        val state = discoverer.state.value
        assertTrue(state.connected)
        assertEquals(StubServers.ip, state.getHost())
        assertEquals("已发现 PC：" + StubServers.ip, state.message)
        assertNull(state.handshakeToken)
    }

    @Test
    fun noAnswerWithinTheTimeoutReportsNotFound() = runBlocking {
        val discoverer = PcDiscoverer("127.0.0.1", silent.localPort)
        discoverer.discoverPc()
        val state = discoverer.state.value
        assertFalse(state.connected)
        assertNull(state.getHost())
        assertEquals("未发现 PC（2s 超时）", state.message)
    }
}
