package app.api

/** The user's home gateway as GET /api/gateway/status reports it. */
data class GatewayStatus(
    val bound: Boolean,
    val status: String,
    val authorized: Boolean,
    val deviceCount: Int,
    val message: String
)
