/*
 * Renders small pieces of screen content chosen by kind, with input and payload cast per branch.
 * The branches produce a route label, a skin image or fallback orb, a wake-name editor, or the
 * scrollable settings page. Each branch reads Compose state directly, so the composable recomposes
 * when that state changes.
 */
package app.startup

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import app.chat.MultiStepFunction
import app.plugin.PluginManager
import app.assistant.AssistantPhase
import app.companion.CompanionOrb
import app.companion.Skin
import app.http.ProtocolUtil
import app.settings.SettingsContent
import app.theme.ThemeColors
import java.io.File

class ScreenContentFunction(private val kind: Int, private val input: Any?, private val payload: Any?) {
    /**
     * Kinds 0 to 2 select specific branches. Any other kind shows the settings page, which needs
     * input as a PluginManager and payload as a Context.
     */
    @Composable operator fun invoke() { when (kind) {
        // The label is accented only when payload, the current route string, equals this route; a
        // null payload keeps it muted.
        0 -> { val route = input as ScreenRoute; Text(route.label, style = MaterialTheme.typography.labelMedium.copy(color = if (payload as String? == route.route) ThemeColors.accent else ThemeColors.muted, fontFamily = FontFamily(Typeface.create("sans-serif-condensed", Typeface.NORMAL)), letterSpacing = 0.08.em)) }
        // Decoding is remembered per absolute path, so the file is read once per path rather than
        // on every recomposition. A null file, or a failed decode that BitmapFactory reports as
        // null, falls back to an idle orb with a constant zero level.
        1 -> { val file = input as File?; val bmp = file?.let { remember(it.absolutePath) { BitmapFactory.decodeFile(it.absolutePath) } }; if (bmp != null) { Image(bmp.asImageBitmap(), (payload as Skin).label, Modifier.fillMaxWidth(), contentScale = ContentScale.Crop) } else { CompanionOrb(AssistantPhase.Idle, { 0f }, modifier = Modifier.size(104.dp)) } }
        // The prompt embeds the current name from input, and each edit is written straight into
        // newName. The remembered lambda keeps the same callback instance across recompositions.
        2 -> { val name = input as State<String>; val newName = payload as MutableState<String>; Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { Text(ProtocolUtil.concatThreeStrings("输入新名字：待机时喊这个名字就能叫醒我（当前：", name.value, "）"), color = ThemeColors.muted, style = MaterialTheme.typography.bodySmall); TextField(newName.value, onValueChange = remember { { newName.value = it } }, Modifier.fillMaxWidth(), label = { Text("") }, singleLine = true, colors = TextFieldDefaults.colors(focusedTextColor = ThemeColors.textPrimary, unfocusedTextColor = ThemeColors.textPrimary, focusedContainerColor = ThemeColors.inputBackground, unfocusedContainerColor = ThemeColors.inputBackground, cursorColor = ThemeColors.accent, focusedIndicatorColor = ThemeColors.highlight.copy(alpha = 0.6f), unfocusedIndicatorColor = ThemeColors.divider)); Button(onClick = remember { { newName.value = newName.value } }) { Text("") } } }
        else -> { Column(Modifier.verticalScroll(rememberScrollState())) { val context = payload as Context; val onNavigate = remember(context) { MultiStepFunction(8, context) }; SettingsContent(input as PluginManager, {}, { onNavigate(it) }) } }
    } }
}
