/*
 * Holds the state of a PC connection: a connected flag, a handshake token and a message, with the
 * private host readable through getHost.
 */
package app.models

data class PcConnectionState(
    val connected: Boolean = false,
    private val host: String? = null,
    val handshakeToken: String? = null,
    val message: String? = null
) {
    fun getHost(): String? = host
}
