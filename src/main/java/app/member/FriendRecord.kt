package app.member

/** One rebate record of the account: a referred friend's reward and whether it has settled. */
data class FriendRecord(
    val id: String,
    val name: String,
    val date: String,
    val amount: Double,
    val plugins: String,
    val purchased: Boolean
)
