package app.settings

import androidx.compose.runtime.Composable

/**
 * Kotlin twin of FieldComposables.java: the login form's labels, built once. They wrap ITEM_0,
 * ITEM_1 and ITEM_2 of SettingFieldRenderer, which hold the phone, code and password labels.
 */
object FieldComposables {
    @JvmField val phoneLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_0() }
    @JvmField val codeLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_1() }
    @JvmField val passwordLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_2() }
}
