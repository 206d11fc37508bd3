package app.api

/** A started trial: its token, expiry (epoch milliseconds) and the config the platform hands out. */
data class TrialInfo(
    val token: String,
    val expiresAt: Long,
    val config: Map<String, String>
)
