/*
 * Defines the app's dark palette once and exposes each colour under many alias names, both on
 * ThemeColors and as top-level values, so that every screen reads the same few colours. Text
 * styles are built from the same palette. AppTheme maps it onto a Material 3 dark colour scheme so
 * that Material components pick it up.
 */
package app.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The app's one palette: a dark theme with a cyan accent. The aliases are the names the screens use. */
object ThemeColors {
    val background = Color(0xFF0B0E14)
    val surface = Color(0xFF151922)
    val surfaceRaised = Color(0xFF1C212C)
    val accent = Color(0xFF8FE3FF)
    val textPrimary = Color(0xFFE8ECF2)
    val textSecondary = Color(0xFF9AA4B2)
    val textMuted = Color(0xFF6B7480)
    val border = Color(0xFF2A303C)
    val success = Color(0xFF2FA45B)
    val danger = Color(0xFFE5484D)
    val gold = Color(0xFFFFC832)
    val highlight = Color(0xFFB06CFF)
    val notice = Color(0xFFE8792B)

    // Agent phases, as the orb and status chips show them.
    val Idle = Color(0xFF6B7480)
    /**
     * Listening, Thinking and Speaking use the same RGB values as the near colours that
     * statusPalette gives those phases.
     */
    val Listening = Color(0xFF37A0FF)
    val Thinking = Color(0xFFB06CFF)
    val Speaking = Color(0xFF7CFF4F)
    /**
     * Active is the accent itself, not a separate phase colour.
     */
    val Active = accent

    /**
     * Without the rename, Accent and accent would both compile to a getter named getAccent and
     * clash; the same holds for each renamed alias below.
     */
    @get:JvmName("getAccentAlias") val Accent = accent
    val accentColor = accent
    val primary = accent
    @get:JvmName("getPrimaryAlias") val Primary = accent
    val activeColor = accent
    val RingColor = accent
    @get:JvmName("getHighlightAlias") val Highlight = highlight
    val Secondary = highlight
    @get:JvmName("getSurfaceAlias") val Surface = surface
    val SurfaceMuted = surfaceRaised
    val cardSurface = surface
    val cardBackground = surface
    @get:JvmName("getCardBackgroundAlias") val CardBackground = surface
    val chip = surfaceRaised
    val chipBackground = surfaceRaised
    val inputBackground = surfaceRaised
    val Track = border
    @get:JvmName("getTextPrimaryAlias") val TextPrimary = textPrimary
    val text = textPrimary
    val titleColor = textPrimary
    val titleText = textPrimary
    val valueColor = textPrimary
    val onSurface = textPrimary
    /**
     * The only colour here that comes from neither the base palette nor an alias, so that labels
     * stay dark on accent-filled buttons; AppTheme uses it as onPrimary.
     */
    val buttonText = Color(0xFF1B1F27)
    @get:JvmName("getTextSecondaryAlias") val TextSecondary = textSecondary
    val secondaryText = textSecondary
    val labelColor = textSecondary
    val onSurfaceVariant = textSecondary
    val SubtleText = textSecondary
    @get:JvmName("getTextMutedAlias") val TextMuted = textMuted
    @get:JvmName("getMutedTextAlias") val MutedText = textMuted
    val mutedText = textMuted
    val muted = textMuted
    val mutedColor = textMuted
    val inactiveColor = textMuted
    val Hint = textMuted
    @get:JvmName("getBorderAlias") val Border = border
    val outline = border
    val divider = border
    val cardBorder = border
    @get:JvmName("getSuccessAlias") val Success = success
    @get:JvmName("getNoticeAlias") val Notice = notice
    @get:JvmName("getDangerAlias") val Danger = danger

    /**
     * Each style function builds a new TextStyle on every call from the current palette values.
     */
    fun textStyle(): TextStyle = TextStyle(color = textPrimary, fontSize = 14.sp)

    fun captionStyle(): TextStyle = TextStyle(color = textSecondary, fontSize = 11.sp)

    fun baseTextStyle(): TextStyle = TextStyle(color = textPrimary, fontSize = 14.sp, lineHeight = 21.sp)

    fun monoTextStyle(): TextStyle = TextStyle(color = textPrimary, fontFamily = FontFamily.Monospace, fontSize = 13.sp)

    fun numberStyle(): TextStyle = TextStyle(color = textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 18.sp)

    fun amountStyle(): TextStyle = TextStyle(color = gold, fontWeight = FontWeight.Bold, fontSize = 24.sp)

    /**
     * Composable because it reads MaterialTheme.typography, which only exists inside a
     * composition.
     */
    @Composable
    fun keyTextStyle(): TextStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)

    @Composable
    fun AppTheme(content: @Composable () -> Unit) {
        // Components under AppTheme take primary, surface, outline and error from this palette
        // unless a colour is passed explicitly.
        MaterialTheme(
            colorScheme = darkColorScheme(
                primary = accent, onPrimary = buttonText, secondary = highlight, background = background,
                onBackground = textPrimary, surface = surface, onSurface = textPrimary,
                surfaceVariant = surfaceRaised, onSurfaceVariant = textSecondary, outline = border, error = danger,
            ),
            content = content,
        )
    }
}

val AccentColor = ThemeColors.accent
/**
 * The top-level accent on the next line would also compile to getAccent in the file's class, hence
 * the rename.
 */
@get:JvmName("getAccentAlias") val Accent = ThemeColors.accent
val accent = ThemeColors.accent
val WaspAccent = ThemeColors.accent
val WaspPrimary = ThemeColors.accent
/**
 * The only derived alias: the accent at 16 % opacity.
 */
val IndicatorColor = ThemeColors.accent.copy(alpha = 0.16f)
val Highlight = ThemeColors.highlight
val WaspGold = ThemeColors.gold
val WaspSuccess = ThemeColors.success
val SurfaceColor = ThemeColors.surface
val PanelBg = ThemeColors.background
val WaspBgInput = ThemeColors.surfaceRaised
val MessageBackground = ThemeColors.surfaceRaised
val CodeBackground = ThemeColors.surfaceRaised
val TitleTextColor = ThemeColors.textPrimary
val PrimaryTextColor = ThemeColors.textPrimary
val TextPrimary = ThemeColors.textPrimary
val MessageText = ThemeColors.textPrimary
val HeadingColor = ThemeColors.textPrimary
val CodeTextColor = ThemeColors.accent
val SecondaryTextColor = ThemeColors.textSecondary
val TextSecondary = ThemeColors.textSecondary
val TextMuted = ThemeColors.textMuted
val WaspTextMuted = ThemeColors.textMuted
val WaspMuted = ThemeColors.textMuted
val muted = ThemeColors.textMuted
val OutlineColor = ThemeColors.border
val BorderColor = ThemeColors.border
val WaspBorder = ThemeColors.border
val DividerColor = ThemeColors.border
val MessageBorder = ThemeColors.border

/**
 * These top-level functions delegate to ThemeColors, so a style change there applies to both
 * names.
 */
fun numberTextStyle(): TextStyle = ThemeColors.numberStyle()

fun monoTextStyle(): TextStyle = ThemeColors.monoTextStyle()

fun waspMonoTextStyle(): TextStyle = ThemeColors.monoTextStyle()

fun baseTextStyle(): TextStyle = ThemeColors.baseTextStyle()
