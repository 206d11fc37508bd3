package app.member

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 会员快照 */
data class MemberState(
    val tier: KeyInfo,
    val expireAt: Long,
    val verified: Boolean,
    val realName: String,
    val idCardMasked: String,
    val balance: Double,
    val inviteCode: String,
    val inviteCount: Int,
    val beeCoins: Double,
    val coinsPending: Double,
) {
    /** 到期日显示文本 */
    fun expireDateText(): String =
        if (expireAt <= 0L) "未开通"
        else DateTimeFormatter.ofPattern("yyyy-MM-dd")
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(expireAt))

    /** 剩余天数 */
    fun daysLeft(): Int =
        if (expireAt <= 0L) 0
        else maxOf(0, ((expireAt - System.currentTimeMillis() + 86_399_999L) / 86_400_000L).toInt())
}
