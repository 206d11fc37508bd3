package app.login

/**
 * A skin the platform serves as a plugin, offered on the onboarding skin cards next to the
 * built-in "energy" look and the user's own skins. [id] is "platform:" + [pluginId]; [style] is
 * the look it gives ("armor", "live2d").
 */
data class PlatformSkin(
    val id: String,
    val label: String,
    val description: String,
    val pluginId: String,
    val style: String,
)
