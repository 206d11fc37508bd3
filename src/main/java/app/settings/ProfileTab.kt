package app.settings

/**
 * The tabs of the profile hub ("我的"), in the order TabContent's requestedTab index counts them.
 * The Kotlin screens name two of them Membership and Extend, the Java callers Plans and Rebate:
 * [Plans] and [Rebate] are those same two values.
 */
enum class ProfileTab {
    Home,
    Verify,
    Membership,
    Recharge,
    Extend,
    Settings,
    Platform;

    companion object {
        @JvmField val Plans = Membership
        @JvmField val Rebate = Extend
    }
}
