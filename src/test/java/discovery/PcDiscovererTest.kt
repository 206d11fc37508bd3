package discovery

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Discovery against a UDP responder on 127.0.0.1; nothing is broadcast. */
class PcDiscovererTest {
    private val responder = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
    private val discoverer = PcDiscoverer("127.0.0.1", responder.localPort)

    @After
    fun close() = responder.close()

    @Test
    fun aResponderIsFoundAndReported() = runBlocking {
        val asked = AtomicReference("")
        thread {
            val buf = ByteArray(1024)
            val p = DatagramPacket(buf, buf.size)
            responder.receive(p)
            asked.set(String(p.data, 0, p.length))
            val reply = """{"host":"127.0.0.1","name":"pc"}""".toByteArray()
            responder.send(DatagramPacket(reply, reply.size, p.address, p.port))
        }
        discoverer.discoverPc()
        val state = discoverer.state.value
        assertEquals("""{"type":"waspai_discover"}""", asked.get())
        assertTrue(state.connected)
        assertEquals("127.0.0.1", state.getHost())
        assertEquals("已发现 PC：127.0.0.1", state.message)
        assertNull(state.handshakeToken)
    }

    @Test
    fun noAnswerWithinTheTimeoutReportsNotFound() = runBlocking {
        discoverer.discoverPc()
        val state = discoverer.state.value
        assertFalse(state.connected)
        assertNull(state.getHost())
        assertEquals("未发现 PC（2s 超时）", state.message)
    }
}
