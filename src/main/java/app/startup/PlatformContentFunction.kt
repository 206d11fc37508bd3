package app.startup

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.login.PlatformSkin
import app.theme.ThemeColors

/** The preview of a platform skin on the onboarding skin cards: an icon for its style. */
class PlatformContentFunction(private val platform: PlatformSkin) {
    @Composable
    operator fun invoke() {
        Icon(
            if (platform.style == "live2d") Icons.Filled.Face else Icons.Filled.Shield,
            contentDescription = platform.label,
            modifier = Modifier.size(56.dp),
            tint = ThemeColors.accent,
        )
    }
}
