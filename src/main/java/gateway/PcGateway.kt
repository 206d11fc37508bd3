package gateway

import kotlinx.coroutines.flow.Flow

/** The remote-PC gateway as the pc_remote.* commands see it (discovery.PcDiscoverer is meant to implement it). */
interface PcGateway {
    data class Status(val connected: Boolean, val name: String?)

    fun status(): Flow<Status>
    suspend fun discover()
    suspend fun send(): String?
}
