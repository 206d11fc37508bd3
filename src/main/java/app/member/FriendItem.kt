package app.member

/** One row of the rebate list as the profile hub shows it. */
data class FriendItem(
    val title: String,
    val source: String,
    val time: String,
    val amount: Double,
    val credited: Boolean
)
