package app.member

/** A membership level from GET /api/member/levels; label is "N 天" for positive days. */
data class MemberLevel(
    val id: String,
    val name: String,
    val price: Double,
    val days: Int,
    val label: String
)
