/*
 * Keeps member state as separate entries in a KeyValueStore: readMember rebuilds a MemberState
 * from them, and saveMember writes every field back. syncAccount and fetchMember merge an account
 * snapshot or a platform profile into the stored state and then save it. upgradeTier and convert
 * check local rules before they save. Each change reads the current state and copies it, so any
 * field the source doesn't supply keeps its stored value. cachedAccount is set only by
 * syncAccount, and getFriends reads only from it.
 */
package app.member

import app.plugin.PluginManager
import app.store.KeyValueStore

/**
 * 会员持久化 + 好友/蜂币读取。
 */
class MemberRepository(private val store: KeyValueStore) {

    /** 最近一次账号快照 */
    @Volatile
    var cachedAccount: AccountSnapshot? = null
        private set

    /** 缓存账号快照，并把其中的邀请码/人数、蜂币、待领回填到会员数据 */
    suspend fun syncAccount(account: AccountSnapshot): MemberState {
        // The snapshot is cached before any storage call, so getFriends can see it even while the
        // save is still suspended.
        cachedAccount = account
        val cur = readMember()
        // A blank invite code keeps the stored one, but counts and coin values are always
        // overwritten, even with zero.
        val synced = cur.copy(
            inviteCode = if (account.inviteCode.isNotBlank()) account.inviteCode else cur.inviteCode,
            inviteCount = account.inviteCount,
            beeCoins = account.beeCoins,
            coinsPending = account.coinsPending,
        )
        saveMember(synced)
        return synced
    }

    /** 开通免费体验；付费档需在平台端支付，这里直接返回失败 */
    suspend fun upgradeTier(newTier: KeyInfo): Result<MemberState> {
        // Any paid tier is rejected before storage is read, so nothing is written.
        if (newTier != KeyInfo.Free) {
            return Result.failure(IllegalStateException("付费会员请在平台 Web 端完成真实支付"))
        }
        val cur = readMember()
        // 付费会员未过期时不可领取免费体验；免费档重开时从当前时间重新计算到期
        if (cur.tier != KeyInfo.Free && cur.expireAt > System.currentTimeMillis()) {
            return Result.failure(IllegalStateException("你已是付费会员，无需开通免费体验"))
        }

        // Uses at least one day: with trialDays() of 7 this is now plus 7 × 86,400,000 =
        // 604,800,000 ms, and the Long literals keep the product in Long.
        val newExpire = System.currentTimeMillis() +
            maxOf(1, newTier.trialDays()) * 24L * 60L * 60L * 1000L

        val next = cur.copy(tier = newTier, expireAt = newExpire)
        saveMember(next)
        return Result.success(next)
    }

    /**
     * 会员数据：已登录平台时按平台账号（/api/me）回填实名、余额、邀请码与蜂币，平台确认的付费等级与到期
     * 也以平台为准；未登录或读取失败时读本地。
     */
    suspend fun fetchMember(container: PluginManager): MemberState {
        val api = container.memoryEngine
        if (!api.isLoggedIn()) return readMember()
        // If the profile call fails or has no account, this returns local state without writing
        // anything.
        val account = api.getProfile().getOrNull()?.account ?: return readMember()
        val cur = readMember()
        // An unknown or Free platform tier maps to Free, which leaves the stored tier and expiry
        // unchanged, so only a paid platform tier overrides them.
        val tier = findTier(account.tier)
        val synced = cur.copy(
            tier = if (tier != KeyInfo.Free) tier else cur.tier,
            expireAt = if (tier != KeyInfo.Free) account.expireAt else cur.expireAt,
            verified = account.verified,
            balance = account.balance,
            inviteCode = account.inviteCode.ifBlank { cur.inviteCode },
            beeCoins = account.beeCoins,
            coinsPending = account.coinsPending,
        )
        saveMember(synced)
        return synced
    }

    /** 仅读会员数据（不刷新好友） */
    suspend fun readMember(): MemberState = MemberState(
        tier = findTier(store.getString(KEY_TIER).orEmpty()),
        expireAt = store.getString(KEY_EXPIRE)?.toLongOrNull() ?: 0L,
        verified = store.getBoolean(KEY_VERIFIED, false),
        realName = store.getString(KEY_REAL_NAME).orEmpty(),
        idCardMasked = store.getString(KEY_ID_MASKED).orEmpty(),
        balance = store.getString(KEY_BALANCE)?.toDoubleOrNull() ?: 0.0,
        inviteCode = store.getString(KEY_INVITE).orEmpty(),
        inviteCount = store.getInt(KEY_INVITE_COUNT, 0),
        beeCoins = store.getString(KEY_BEE_COINS)?.toDoubleOrNull() ?: 0.0,
        // 待领默认 0
        coinsPending = store.getString(KEY_COINS_PENDING)?.toDoubleOrNull() ?: 0.0,
    )

    /** 徒弟列表：来自最近一次账号快照；无快照返回空 */
    fun getFriends(): List<FriendItem> {
        val acc = cachedAccount ?: return emptyList()
        return acc.records.map {
            // A blank name shows as "好友", and purchased becomes credited.
            FriendItem(title = it.name.ifBlank { "好友" },
                source = it.plugins, time = it.date, amount = it.amount, credited = it.purchased)
        }
    }

    /** 钱 → 蜂币 1:1 兑换（蜂币不可提现）；超出余额时拒绝 */
    suspend fun convert(amount: Double): Result<MemberState> {
        if (amount <= 0.0) return Result.failure(IllegalArgumentException("请输入兑换金额"))
        val cur = readMember()
        // An amount equal to the balance is allowed: with a balance of 10.0, converting 4.0 leaves
        // 6.0 and adds 4.0 coins.
        if (amount > cur.balance) return Result.failure(IllegalStateException("余额不足"))
        val next = cur.copy(balance = cur.balance - amount, beeCoins = cur.beeCoins + amount)
        saveMember(next)
        return Result.success(next)
    }

    private suspend fun saveMember(m: MemberState) {
        store.putString(KEY_TIER, m.tier.key)
        store.putString(KEY_EXPIRE, m.expireAt.toString())
        store.putBoolean(KEY_VERIFIED, m.verified)
        store.putString(KEY_REAL_NAME, m.realName)
        store.putString(KEY_ID_MASKED, m.idCardMasked)
        store.putString(KEY_BALANCE, m.balance.toString())
        store.putString(KEY_INVITE, m.inviteCode)
        store.putInt(KEY_INVITE_COUNT, m.inviteCount)
        store.putString(KEY_BEE_COINS, m.beeCoins.toString())
        store.putString(KEY_COINS_PENDING, m.coinsPending.toString())
    }

    /**
     * readMember and saveMember share these key names, so renaming one leaves existing stored
     * values unread.
     */
    private companion object {
        const val KEY_TIER = "member_tier"
        const val KEY_EXPIRE = "member_expire"
        const val KEY_VERIFIED = "member_verified"
        const val KEY_REAL_NAME = "member_real_name"
        const val KEY_ID_MASKED = "member_id_masked"
        const val KEY_BALANCE = "member_balance"
        const val KEY_INVITE = "member_invite"
        const val KEY_INVITE_COUNT = "member_invite_count"
        const val KEY_BEE_COINS = "member_bee_coins"
        const val KEY_COINS_PENDING = "member_coins_pending"
    }
}
