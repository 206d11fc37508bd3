package app.api

/** The `member` part of a platform user; expireAt is in epoch milliseconds. */
data class Account(
    val tier: String,
    val balance: Double,
    val verified: Boolean,
    val inviteCode: String,
    val expireAt: Long,
    val beeCoins: Double,
    val coinsPending: Double
)
