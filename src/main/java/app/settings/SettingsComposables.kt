/*
 * Each setting label and button body is held as a field of a singleton, so each is created once
 * and callers share the same lambdas. @JvmField exposes them to Java as plain static fields. Label
 * fields wrap a call to a SettingFieldRenderer instance in a new lambda. Button fields hold the
 * SkinSettingsButtonContent value itself. Field order does not follow renderer index order, so
 * look up each label's index rather than counting positions.
 */
package app.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Kotlin twin of SettingsComposables.java: every settings label and button content, built once.
 * Each label points at a fixed SettingFieldRenderer index; button contents come from
 * SkinSettingsButtonContent.
 */
object SettingsComposables {
    /**
     * Index 15 renders in ThemeColors.labelColor with labelSmall style, not the plain default
     * text.
     */
    @JvmField val customLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_15() }
    @JvmField val exchangeAmountLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_18() }
    @JvmField val providerLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_19() }
    @JvmField val modelApiKeyLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_20() }
    @JvmField val modelNameLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_21() }
    // Index 22 has no case of its own, so this label renders through the default branch.
    @JvmField val gatewayLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_22() }
    /**
     * Because this is RowScope content, it can only be invoked inside a row-based container such
     * as a button's content slot.
     */
    @JvmField val saveModelConfigContent: @Composable RowScope.() -> Unit = SkinSettingsButtonContent.saveModelConfig
    /**
     * Indices 3 to 5 render plain Text with no color or style, so they inherit whatever the
     * surrounding theme provides.
     */
    @JvmField val voiceApiKeyLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_3() }
    @JvmField val asrResourceIdLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_4() }
    @JvmField val ttsResourceIdLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_5() }
    @JvmField val saveVoiceKeyContent: @Composable RowScope.() -> Unit = SkinSettingsButtonContent.saveVoiceKey
    @JvmField val visionApiKeyLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_6() }
    @JvmField val visionModelLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_7() }
    @JvmField val endpointLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_8() }
    @JvmField val saveVisualConfigContent: @Composable RowScope.() -> Unit = SkinSettingsButtonContent.saveVisualConfig
    @JvmField val saveTextButtonContent: @Composable RowScope.() -> Unit = SkinSettingsButtonContent.saveTextButton
    @JvmField val cancelButtonContent: @Composable RowScope.() -> Unit = SkinSettingsButtonContent.cancelButton
    /**
     * Unlike the other labels, index 9 renders in ThemeColors.titleColor with titleMedium, so it
     * reads as a heading.
     */
    @JvmField val wakeNameTitle: @Composable () -> Unit = { SettingFieldRenderer.ITEM_9() }
    @JvmField val newNameLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_10() }
    @JvmField val restoreDefaultWakeNameContent: @Composable RowScope.() -> Unit = SkinSettingsButtonContent.restoreWaspDefault
    @JvmField val platformUrlLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_11() }
    @JvmField val platformPhoneLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_12() }
    /**
     * Index 13 shows the same text as index 2, but changing one case leaves the other as it is.
     */
    @JvmField val platformPasswordLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_13() }
    @JvmField val supportQuestionLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_14() }
    @JvmField val downloadOfficialPackContent: @Composable RowScope.() -> Unit = SkinSettingsButtonContent.downloadOfficialPack
    @JvmField val deleteCurrentSkinContent: @Composable RowScope.() -> Unit = SkinSettingsButtonContent.deleteCurrentSkin
    @JvmField val saveAsRoleContent: @Composable RowScope.() -> Unit = SkinSettingsButtonContent.saveAsRole
    @JvmField val importRolePackContent: @Composable RowScope.() -> Unit = SkinSettingsButtonContent.importRolePack
    @JvmField val downloadOfficialRolePackContent: @Composable RowScope.() -> Unit = SkinSettingsButtonContent.downloadOfficialRolePack
    /**
     * Indices 16 and 17 label the companion name and persona fields.
     */
    @JvmField val companionNameLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_16() }
    @JvmField val personaLabel: @Composable () -> Unit = { SettingFieldRenderer.ITEM_17() }
    @JvmField val saveDialogContent: @Composable RowScope.() -> Unit = SkinSettingsButtonContent.saveDialog
    @JvmField val restoreDefaultContent: @Composable RowScope.() -> Unit = SkinSettingsButtonContent.restoreDefault
    /**
     * This is the only ColumnScope member. It is the same content that AppMemberEmptyHint invokes,
     * so it belongs inside a Column such as SettingsCard's body.
     */
    @JvmField val skinPluginCardContent: @Composable ColumnScope.() -> Unit = SkinSettingsButtonContent.skinPluginInstallHint
    @JvmField val saveSecondaryContent: @Composable RowScope.() -> Unit = SkinSettingsButtonContent.saveSecondary
    @JvmField val restoreDefaultSecondaryContent: @Composable RowScope.() -> Unit = SkinSettingsButtonContent.restoreDefaultSecondary
}
