package gateway

import api.LlmClient2
import app.models.PcConnectionState
import app.store.KeyValueStore
import discovery.PcDiscoverer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 远程 PC 网关：局域网发现与连接状态来自 [PcDiscoverer]；指令经 HTTP 发往已发现的 PC
 * （端口取插件设置 pc_port，缺省为 PC 端服务端口 3723）。
 */
class PcGateway(
    private val discoverer: PcDiscoverer,
    private val store: KeyValueStore,
    private val http: LlmClient2,
) {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** 握手时 PC 给出的任务号，作为本次连接的握手令牌 */
    private val handshake = MutableStateFlow<String?>(null)

    /**
     * 当前 PC 连接状态：尚未发现时先做一次局域网发现，发现后未握手则向 PC 发送握手指令，
     * 握手令牌记入状态。
     */
    fun status(): Flow<PcConnectionState> = flow {
        if (!discoverer.state.value.connected) discover()
        if (discoverer.state.value.connected && handshake.value == null) handshake.value = send("handshake")
        emit(discoverer.state.value.copy(handshakeToken = handshake.value))
    }

    /** 发起一次局域网发现，结果写入 [status] */
    suspend fun discover() = discoverer.discoverPc()

    /**
     * 向已发现的 PC 下发一条指令，返回 PC 给出的任务号；未连接（未握手）或下发失败时为 null。
     */
    suspend fun send(command: String = ""): String? {
        val state = discoverer.state.value
        if (!state.connected) return null
        val host = state.getHost() ?: store.getString("pc_host") ?: return null
        val port = store.getInt("pc_port", 3723)
        val body = buildJsonObject { put("command", command) }.toString()
        val resp = http.post("http://$host:$port/api/command", mapOf("Content-Type" to "application/json"), body)
            .getOrNull() ?: return null
        return runCatching {
            json.parseToJsonElement(resp).jsonObject["taskId"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
    }
}
