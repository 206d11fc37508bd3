package app.api

/** A platform user as ApiClient.parseUserInfo reads it from `user`. */
data class LoginResult(
    val name: String,
    val role: String,
    val account: Account
)
