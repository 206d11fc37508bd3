/*
 * Builds three static b_2 values at class load, each pairing a fixed int key and false with the
 * SettingFieldRenderer that draws the phone-number, verification-code or password label.
 */
package app.settings;

import S.b_2;

public abstract class FieldComposables {
    public static final b_2 phoneLabel;
    public static final b_2 codeLabel;
    public static final b_2 passwordLabel;

    static {
        SettingFieldRenderer settingFieldRenderer = SettingFieldRenderer.ITEM_0;
        phoneLabel = new b_2(214216894, settingFieldRenderer, false);
        codeLabel = new b_2(-862470945, SettingFieldRenderer.ITEM_1, false);
        passwordLabel = new b_2(-14853478, SettingFieldRenderer.ITEM_2, false);
    }
}
