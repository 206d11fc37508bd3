package app.member

/** The platform account from GET /api/member/rebates: invites, coins, rebates and their records. */
data class AccountSnapshot(
    val inviteCode: String,
    val inviteCount: Int,
    val beeCoins: Double,
    val coinsPending: Double,
    val rebateEarned: Double,
    val rebatePending: Double,
    val rewarded: Int,
    val totalMilestones: Int,
    val eligible: Int,
    val progress: String,
    val rules: RebateRules,
    val records: List<FriendRecord>
)
