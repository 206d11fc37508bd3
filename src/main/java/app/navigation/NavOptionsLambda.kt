package app.navigation

import androidx.navigation.NavOptionsBuilder

/** Navigation options chosen by kind. Kind 21: the one jump to the main screen after start. */
class NavOptionsLambda(private val kind: Int) : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        when (kind) {
            else -> options.launchSingleTop = true
        }
    }
}
