package app.member

/** The platform's referral reward rules. */
data class RebateRules(
    val enabled: Boolean,
    val threshold: Int,
    val rewardType: String,
    val rewardValue: Double,
    val membershipDays: Int,
    val customLabel: String
)
