/*
 * Discovers a PC on the local network by sending one JSON datagram to a broadcast address and
 * waiting for a single reply. The reply's result is published as a PcConnectionState. discoverPc
 * runs the blocking socket work on the IO dispatcher and gets back a host or null. It then writes
 * the outcome into the private mutable flow that `state` exposes read-only. The host comes from
 * the reply's "host" field, falling back to the sender's IP address.
 */
package discovery

import app.models.PcConnectionState
import okhttp3.OkHttpClient
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * [broadcastAddress] is where the discovery datagram goes: the limited broadcast address unless the
 * system property `pc.discovery.address` (or the caller) names another, e.g. 127.0.0.1 in tests.
 */
class PcDiscoverer(
    private val broadcastAddress: String = System.getProperty("pc.discovery.address") ?: "255.255.255.255",
    private val port: Int = 3721,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val json = Json { ignoreUnknownKeys = true }

    private val httpClient = OkHttpClient.Builder().apply {
        callTimeout(10L, TimeUnit.SECONDS)
        pingInterval(0L, TimeUnit.MILLISECONDS)
    }.build()

    /**
     * Starts as a default PcConnectionState; within the shown code only discoverPc replaces its
     * value.
     */
    private val messenger = MutableStateFlow(PcConnectionState())
    val state: StateFlow<PcConnectionState> = messenger.asStateFlow()

    private val events = MutableSharedFlow<Any>(extraBufferCapacity = 64)

    suspend fun probe(): String? = null

    /**
     * 通过 UDP 广播发现 PC
     * 收到 PC 响应后更新连接状态
     */
    suspend fun discoverPc() {
        // Any exception from creating the socket, resolving the address or sending collapses to
        // null, so callers only see found or not found.
        val host = withContext(Dispatchers.IO) {
            try {
                DatagramSocket().use { socket ->
                    socket.broadcast = true
                    // The receive below blocks at most 2000 ms, and the not-found message states
                    // the same 2s, so keep the two in step.
                    socket.soTimeout = 2000

                    val msg = """{"type":"waspai_discover"}""".toByteArray()
                    // Sent to the broadcast address (by default the limited one) on port 3721,
                    // which needs the broadcast flag set above.
                    socket.send(DatagramPacket(msg, msg.size, InetAddress.getByName(broadcastAddress), port))

                    // A reply longer than 1024 bytes is truncated to fit; if the cut text no
                    // longer parses, the sender's address is used.
                    val buf = ByteArray(1024)
                    val packet = DatagramPacket(buf, buf.size)
                    try {
                        // Only the first datagram to arrive is read; replies from other PCs are
                        // ignored.
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        return@use null
                    }

                    // packet.length bounds the text, so unused buffer bytes are not decoded; the
                    // platform default charset is used.
                    val data = String(packet.data, 0, packet.length)
                    val fromAddr = packet.address?.hostAddress
                    runCatching {
                        json.parseToJsonElement(data).jsonObject["host"]?.jsonPrimitive?.contentOrNull
                    }.getOrNull() ?: fromAddr
                }
            } catch (_: Exception) { null }
        }
        if (host != null) {
            messenger.value = PcConnectionState(true, host, message = "已发现 PC：$host")
        } else {
            messenger.value = PcConnectionState(false, null, message = "未发现 PC（2s 超时）")
        }
    }

}
