/*
 * Lays out the selectable skin cards inside a flow row: first the built-in energy card, then the
 * custom skins from the shared options state when they are enabled, then the platform skins. Each
 * card shows as selected when its id matches selectedKey, and it passes that id to onSelect when
 * clicked.
 */
package app.login

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.companion.Skin
import app.onboarding.AgeSection
import app.plugin.PluginManager
import app.startup.PlatformContentFunction
import app.startup.ScreenContentFunction

/**
 * The opt-in is required because FlowRowScope belongs to the experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ThemeOptions(
    selectedKey: String,
    onSelect: (String) -> Unit,
    showCustomOptions: Boolean,
    energyOptionsState: MutableState<List<Skin>>,
    repository: PluginManager,
) {
    // The built-in option uses the fixed key "energy" rather than a skin id.
    AgeSection.SelectableCard(title = "能量体", description = "内置默认", selected = selectedKey == "energy", onClick = { onSelect("energy") }, icon = ComposableCache.sixDigitField)
    // When custom options are hidden this list is empty, so only the built-in and platform cards
    // are shown.
    val shellOptions: List<Skin> = if (showCustomOptions) energyOptionsState.value else emptyList()
    shellOptions.forEach { skin ->
        val shellFile = repository.settingsStore.skinFile(skin.id)
        // A skin that has a stored file from settingsStore is labelled as a custom skin, otherwise
        // as a skin plugin; that file, which may be null, is passed on to the icon content.
        AgeSection.SelectableCard(
            title = skin.label,
            description = if (shellFile != null) "自定义皮肤" else "皮肤插件",
            selected = selectedKey == skin.id,
            onClick = { onSelect(skin.id) },
            icon = { ScreenContentFunction(1, shellFile, skin)() },
        )
    }
    (PersonaOptions.platforms as List<PlatformSkin>).forEach { platformOption ->
        AgeSection.SelectableCard(
            title = platformOption.label,
            description = platformOption.description,
            selected = selectedKey == platformOption.id,
            onClick = { onSelect(platformOption.id) },
            icon = { PlatformContentFunction(platformOption)() },
        )
    }
}
