// Stand-in for the PC gateway (the program on a PC that discovery/PcDiscoverer.kt finds and
// gateway/PcGateway.kt commands), on this machine only. It answers the discovery datagram
// {"type":"waspai_discover"} on UDP 127.0.0.1:3721 with its address, and POST /api/command on the
// local port with a task id computed from the command. It runs nothing: each command is only kept
// in memory (and printed to the log) under its task id.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object PcGatewayStub : StubRoute {
    const val DISCOVERY_PORT = 3721

    /** Task id -> the command it was given, in arrival order. */
    val tasks: MutableMap<String, String> = ConcurrentHashMap()
    private val seq = AtomicInteger()
    private var socket: DatagramSocket? = null

    /** Answers discovery datagrams on 127.0.0.1 from a daemon thread; once per JVM. */
    @Synchronized
    fun startDiscovery() {
        if (socket != null) return
        val s = runCatching { DatagramSocket(DISCOVERY_PORT, InetAddress.getByName(StubServers.ip)) }.getOrNull() ?: return
        socket = s
        Thread({
            val buf = ByteArray(1024)
            while (!s.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                runCatching { s.receive(p) }.getOrNull() ?: continue
                val type = runCatching {
                    Json.parseToJsonElement(String(p.data, 0, p.length)).jsonObject["type"]?.jsonPrimitive?.contentOrNull
                }.getOrNull()
                // Only the discovery datagram is answered, and only to a sender on this machine.
                if (type != "waspai_discover" || !p.address.isLoopbackAddress) continue
                val reply = buildJsonObject {
                    put("type", "waspai_here"); put("host", StubServers.ip); put("port", StubServers.LOCAL_PORT); put("name", "PC 网关（本机）")
                }.toString().toByteArray()
                runCatching { s.send(DatagramPacket(reply, reply.size, p.address, p.port)) }
            }
        }, "pc-gateway-stub").apply { isDaemon = true }.start()
    }

    override fun handle(ex: HttpExchange, host: String, path: String): Boolean {
        if (path != "/api/command" || ex.requestMethod != "POST") return false
        val req = runCatching { Json.parseToJsonElement(StubServers.body(ex)).jsonObject }.getOrNull()
            ?: return true.also { StubServers.send(ex, 400, """{"error":"body is not JSON"}""") }
        val command = req["command"]?.jsonPrimitive?.contentOrNull
            ?: return true.also { StubServers.send(ex, 400, """{"error":"missing command"}""") }
        val crc = CRC32().apply { update(command.toByteArray(Charsets.UTF_8)) }.value
        val taskId = "task-${seq.incrementAndGet()}-${"%08x".format(crc)}"
        tasks[taskId] = command
        println("[pc gateway stub] $taskId: $command")
        StubServers.send(ex, 200, buildJsonObject { put("ok", true); put("taskId", taskId); put("status", "queued") }.toString())
        return true
    }
}
