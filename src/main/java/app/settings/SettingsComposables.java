/*
 * Builds at class load the static b_2 values used as settings labels and button contents, each
 * from a fixed int key, a renderer and false. Text labels come from SettingFieldRenderer constants
 * picked by index, while save, cancel, restore, download, import and delete contents come from
 * SkinSettingsButtonContent fields. Reading any field here first runs this block, which in turn
 * loads SettingFieldRenderer and creates its 23 instances.
 */
package app.settings;

import S.b_2;

/**
 * Abstract and holding only static fields; callers read the fields directly.
 */
public abstract class SettingsComposables {
    public static final b_2 customLabel;
    public static final b_2 exchangeAmountLabel;
    public static final b_2 providerLabel;
    public static final b_2 modelApiKeyLabel;
    public static final b_2 modelNameLabel;
    public static final b_2 gatewayLabel;
    public static final b_2 saveModelConfigContent;
    public static final b_2 voiceApiKeyLabel;
    public static final b_2 asrResourceIdLabel;
    public static final b_2 ttsResourceIdLabel;
    public static final b_2 saveVoiceKeyContent;
    public static final b_2 visionApiKeyLabel;
    public static final b_2 visionModelLabel;
    public static final b_2 endpointLabel;
    public static final b_2 saveVisualConfigContent;
    public static final b_2 saveTextButtonContent;
    public static final b_2 cancelButtonContent;
    public static final b_2 wakeNameTitle;
    public static final b_2 newNameLabel;
    public static final b_2 restoreDefaultWakeNameContent;
    public static final b_2 platformUrlLabel;
    public static final b_2 platformPhoneLabel;
    public static final b_2 platformPasswordLabel;
    public static final b_2 supportQuestionLabel;
    public static final b_2 downloadOfficialPackContent;
    public static final b_2 deleteCurrentSkinContent;
    public static final b_2 saveAsRoleContent;
    public static final b_2 importRolePackContent;
    public static final b_2 downloadOfficialRolePackContent;
    public static final b_2 companionNameLabel;
    public static final b_2 personaLabel;
    public static final b_2 saveDialogContent;
    public static final b_2 restoreDefaultContent;
    public static final b_2 skinPluginCardContent;
    public static final b_2 saveSecondaryContent;
    public static final b_2 restoreDefaultSecondaryContent;

    static {
        // Renderer indices do not follow field order: customLabel takes 15, the model fields take
        // 18 to 22, and the voice fields restart at 3. Check each index against
        // SettingFieldRenderer's cases before moving a line.
        SettingFieldRenderer settingFieldRenderer = SettingFieldRenderer.ITEM_15;
        customLabel = new b_2(1197128993, settingFieldRenderer, false);
        exchangeAmountLabel = new b_2(235405540, SettingFieldRenderer.ITEM_18, false);
        providerLabel = new b_2(132654809, SettingFieldRenderer.ITEM_19, false);
        modelApiKeyLabel = new b_2(1785768898, SettingFieldRenderer.ITEM_20, false);
        modelNameLabel = new b_2(-170378015, SettingFieldRenderer.ITEM_21, false);
        gatewayLabel = new b_2(-2126524928, SettingFieldRenderer.ITEM_22, false);
        saveModelConfigContent = new b_2(505080387, SkinSettingsButtonContent.saveModelConfig, false);
        // Voice group: indices 3, 4 and 5 give the voice API key, ASR and TTS resource-ID labels.
        voiceApiKeyLabel = new b_2(1182524024, SettingFieldRenderer.ITEM_3, false);
        asrResourceIdLabel = new b_2(-1459329183, SettingFieldRenderer.ITEM_4, false);
        ttsResourceIdLabel = new b_2(879491200, SettingFieldRenderer.ITEM_5, false);
        saveVoiceKeyContent = new b_2(-372114178, SkinSettingsButtonContent.saveVoiceKey, false);
        // Vision group: indices 6, 7 and 8.
        visionApiKeyLabel = new b_2(-2062574057, SettingFieldRenderer.ITEM_6, false);
        visionModelLabel = new b_2(-409459968, SettingFieldRenderer.ITEM_7, false);
        endpointLabel = new b_2(1929360415, SettingFieldRenderer.ITEM_8, false);
        saveVisualConfigContent = new b_2(677755037, SkinSettingsButtonContent.saveVisualConfig, false);
        saveTextButtonContent = new b_2(-386221504, SkinSettingsButtonContent.saveTextButton, false);
        cancelButtonContent = new b_2(-394220478, SkinSettingsButtonContent.cancelButton, false);
        // Index 9 is the styled title, and index 10 is its new-name field.
        wakeNameTitle = new b_2(-701532729, SettingFieldRenderer.ITEM_9, false);
        newNameLabel = new b_2(267347288, SettingFieldRenderer.ITEM_10, false);
        restoreDefaultWakeNameContent = new b_2(-1457542992, SkinSettingsButtonContent.restoreDefaultWakeName, false);
        // Platform group: indices 11 to 14, where 13 draws the same password text as
        // FieldComposables.passwordLabel but under a different key.
        platformUrlLabel = new b_2(-70430929, SettingFieldRenderer.ITEM_11, false);
        platformPhoneLabel = new b_2(919261492, SettingFieldRenderer.ITEM_12, false);
        platformPasswordLabel = new b_2(-1652764323, SettingFieldRenderer.ITEM_13, false);
        supportQuestionLabel = new b_2(-783182632, SettingFieldRenderer.ITEM_14, false);
        downloadOfficialPackContent = new b_2(1249617791, SkinSettingsButtonContent.downloadOfficialPack, false);
        deleteCurrentSkinContent = new b_2(-1312156938, SkinSettingsButtonContent.deleteCurrentSkin, false);
        saveAsRoleContent = new b_2(-1948031616, SkinSettingsButtonContent.saveAsRole, false);
        importRolePackContent = new b_2(-214839049, SkinSettingsButtonContent.importRolePack, false);
        downloadOfficialRolePackContent = new b_2(-745608796, SkinSettingsButtonContent.downloadOfficialRolePack, false);
        // Companion group: indices 16 and 17. No index 0, 1 or 2 is used in this class; those
        // three are used by FieldComposables.
        companionNameLabel = new b_2(1570142286, SettingFieldRenderer.ITEM_16, false);
        personaLabel = new b_2(958614341, SettingFieldRenderer.ITEM_17, false);
        saveDialogContent = new b_2(-850713727, SkinSettingsButtonContent.saveDialog, false);
        restoreDefaultContent = new b_2(882478840, SkinSettingsButtonContent.restoreDefault, false);
        skinPluginCardContent = new b_2(1574292679, SkinSettingsButtonContent.skinPluginCard, false);
        saveSecondaryContent = new b_2(2071119451, SkinSettingsButtonContent.saveSecondary, false);
        // Last assignment; each of the 36 final fields is set exactly once in this block.
        restoreDefaultSecondaryContent = new b_2(427426834, SkinSettingsButtonContent.restoreDefaultSecondary, false);
    }
}
