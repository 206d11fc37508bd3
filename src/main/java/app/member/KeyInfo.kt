package app.member

/**
 * Membership tiers. [key] is the stored and platform id (KV `member_tier`, order tierId); [days] is
 * the length one purchase (or, for Free, the trial) grants. Prices and periods are what the plan
 * cards show; the platform's order decides what is really charged.
 */
enum class KeyInfo(
    val key: String,
    val label: String,
    val price: Double,
    val days: Int,
    val period: String,
    val badge: String? = null,
) {
    Free("free", "免费体验", 0.0, 3, "3 天"),
    Pro("pro", "Pro 会员", 29.0, 30, "1 个月"),
    Vip("vip", "VIP 会员", 199.0, 365, "12 个月", "推荐"),
    Owner("owner", "创始会员", 999.0, 3650, "10 年", "限量"),
    Guest("guest", "访客", 0.0, 0, "—");

    /** Days of the free trial this tier grants when opened without payment. */
    fun trialDays(): Int = days

    companion object {
        fun findTier(id: String): KeyInfo = app.member.findTier(id)
    }
}
