package app.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each entry holds one shared content body. Field names do not match their content: personaField
 * holds passwordLabel, passwordField holds phoneLabel, and sixDigitField holds idleLabel.
 */
object ComposableCache {
    @JvmField val sectionHeader: @Composable RowScope.() -> Unit = TextButtonContent.PREVIOUS_STEP
    @JvmField val subsectionTitle: @Composable RowScope.() -> Unit = TextButtonContent.SKIP_GUIDE
    @JvmField val cardLayout: @Composable RowScope.() -> Unit = TextButtonContent.HIDE
    // When picking an entry, go by its content, not by the field name.
    @JvmField val personaField: @Composable () -> Unit = { HintTextContent.passwordLabel() }
    @JvmField val styleField: @Composable () -> Unit = { HintTextContent.minEightDigitLabel() }
    @JvmField val passwordField: @Composable () -> Unit = { HintTextContent.phoneLabel() }
    @JvmField val phoneField: @Composable () -> Unit = { HintTextContent.elevenDigitLabel() }
    @JvmField val codeField: @Composable () -> Unit = { HintTextContent.codeLabel() }
    @JvmField val idleField: @Composable () -> Unit = { HintTextContent.sixDigitLabel() }
    @JvmField val sixDigitField: @Composable () -> Unit = { HintTextContent.idleLabel() }
}
