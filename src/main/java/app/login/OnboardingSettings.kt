package app.login

/**
 * The onboarding ability page's look choices: the skin card picked ("energy", a platform skin id
 * or one of the user's own skin ids) and whether the companion look is switched on. Null in the
 * wizard's state until the user touches one of them, and then nothing is applied.
 */
data class OnboardingSettings(
    val skin: String = "energy",
    val companion: Boolean = false,
)
