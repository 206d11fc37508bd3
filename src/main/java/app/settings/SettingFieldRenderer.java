/*
 * Draws one fixed text label chosen by index; FieldComposables and SettingsComposables wrap these
 * instances. Each of the 23 shared constants carries its own index, and invoke switches on it.
 * Every branch first tests whether it may skip drawing, and otherwise calls l1_2.b with one string
 * and the composer. Indices 9 and 15 also pass a theme color and a text style read from the
 * composer; the rest pass zeros and nulls there.
 */
package app.settings;

import D0.K_2;
import H.l1_2;
import H.r1_2;
import H.s1_2;
import K.q_2;
import S2.E;
import f3.d_2;
import theme.ThemeColors;

public final class SettingFieldRenderer implements d_2 {
    /**
     * Selects the branch in invoke: 0 to 21 each have their own case, and every other value, 22
     * included, falls to the default gateway-address label.
     */
    public final int index;
    /**
     * ITEM_n is built with index n, so a constant's name and the label it draws match only while
     * these numbers line up with the cases below.
     */
    public static final SettingFieldRenderer ITEM_0 = new SettingFieldRenderer(0);
    public static final SettingFieldRenderer ITEM_1 = new SettingFieldRenderer(1);
    public static final SettingFieldRenderer ITEM_2 = new SettingFieldRenderer(2);
    public static final SettingFieldRenderer ITEM_3 = new SettingFieldRenderer(3);
    public static final SettingFieldRenderer ITEM_4 = new SettingFieldRenderer(4);
    public static final SettingFieldRenderer ITEM_5 = new SettingFieldRenderer(5);
    public static final SettingFieldRenderer ITEM_6 = new SettingFieldRenderer(6);
    public static final SettingFieldRenderer ITEM_7 = new SettingFieldRenderer(7);
    public static final SettingFieldRenderer ITEM_8 = new SettingFieldRenderer(8);
    public static final SettingFieldRenderer ITEM_9 = new SettingFieldRenderer(9);
    public static final SettingFieldRenderer ITEM_10 = new SettingFieldRenderer(10);
    public static final SettingFieldRenderer ITEM_11 = new SettingFieldRenderer(11);
    public static final SettingFieldRenderer ITEM_12 = new SettingFieldRenderer(12);
    public static final SettingFieldRenderer ITEM_13 = new SettingFieldRenderer(13);
    public static final SettingFieldRenderer ITEM_14 = new SettingFieldRenderer(14);
    public static final SettingFieldRenderer ITEM_15 = new SettingFieldRenderer(15);
    public static final SettingFieldRenderer ITEM_16 = new SettingFieldRenderer(16);
    public static final SettingFieldRenderer ITEM_17 = new SettingFieldRenderer(17);
    public static final SettingFieldRenderer ITEM_18 = new SettingFieldRenderer(18);
    public static final SettingFieldRenderer ITEM_19 = new SettingFieldRenderer(19);
    public static final SettingFieldRenderer ITEM_20 = new SettingFieldRenderer(20);
    public static final SettingFieldRenderer ITEM_21 = new SettingFieldRenderer(21);
    public static final SettingFieldRenderer ITEM_22 = new SettingFieldRenderer(22);

    /**
     * Any int is accepted; a value other than 0 to 21 draws the same label as 22.
     */
    public SettingFieldRenderer(int i) {
        this.index = i;
    }

    /**
     * obj must be the composer and obj2 a Number holding flags; any other type throws
     * ClassCastException. Every branch returns E.a.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each case repeats one shape, so a new label needs both a case here and an ITEM constant
        // with the same index.
        switch (this.index) {
            case 0:
                q_2 composer = (q_2) obj;
                // Only the low two bits of obj2 count here: with flags 6, 6 & 3 is 2, so if
                // composer.E() also returns true the branch calls composer.T() and draws nothing;
                // with flags 5, 5 & 3 is 1 and the label is drawn whatever E() would return.
                if (((((Number) obj2).intValue() & 3) == 2) && composer.E()) {
                    composer.T();
                } else {
                    // Phone-number label; the 6, 0 and 131070 after the composer are the same in
                    // every unstyled branch.
                    l1_2.b("手机号", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                return E.a;
            case 1:
                q_2 composer2 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer2.E()) {
                    composer2.T();
                } else {
                    // Verification-code label, wrapped as FieldComposables.codeLabel.
                    l1_2.b("验证码", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer2, 6, 0, 131070);
                }
                return E.a;
            case 2:
                q_2 composer3 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer3.E()) {
                    composer3.T();
                } else {
                    // Password label for FieldComposables.passwordLabel; index 13 draws the same
                    // text for SettingsComposables.platformPasswordLabel.
                    l1_2.b("密码", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer3, 6, 0, 131070);
                }
                return E.a;
            case 3:
                q_2 composer4 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer4.E()) {
                    composer4.T();
                } else {
                    // Voice API key label; indices 4 and 5 follow with the ASR and TTS resource-ID
                    // labels of the same group.
                    l1_2.b("语音 API Key", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer4, 6, 0, 131070);
                }
                return E.a;
            case 4:
                q_2 composer5 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer5.E()) {
                    composer5.T();
                } else {
                    l1_2.b("ASR 资源 ID", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer5, 6, 0, 131070);
                }
                return E.a;
            case 5:
                q_2 composer6 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer6.E()) {
                    composer6.T();
                } else {
                    l1_2.b("TTS 资源 ID", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer6, 6, 0, 131070);
                }
                return E.a;
            case 6:
                q_2 composer7 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer7.E()) {
                    composer7.T();
                } else {
                    // Vision API key label, whose text lists example providers; indices 7 and 8
                    // give the vision-model and endpoint labels, each naming its default inside
                    // the text.
                    l1_2.b("视觉 API Key（如通义/豆包/OpenAI）", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer7, 6, 0, 131070);
                }
                return E.a;
            case 7:
                q_2 composer8 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer8.E()) {
                    composer8.T();
                } else {
                    l1_2.b("视觉模型（默认 qwen-vl-plus）", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer8, 6, 0, 131070);
                }
                return E.a;
            case 8:
                q_2 composer9 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer9.E()) {
                    composer9.T();
                } else {
                    l1_2.b("兼容端点（默认 dashscope.aliyuncs.com/compatible-mode/v1）", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer9, 6, 0, 131070);
                }
                return E.a;
            case 9:
                q_2 composer10 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer10.E()) {
                    composer10.T();
                } else {
                    // Unlike the plain cases, this title reads a text style (field h) from
                    // composer.m(s1_2.a) and passes it with ThemeColors.titleColor; together with
                    // these two values the last argument changes from 131070 to 65530.
                    K_2 textStyle = ((r1_2) composer10.m(s1_2.a)).h;
                    l1_2.b("更改唤醒名字", null, ThemeColors.titleColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, textStyle, composer10, 6, 0, 65530);
                }
                return E.a;
            case 10:
                q_2 composer11 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer11.E()) {
                    composer11.T();
                } else {
                    // New-name label whose text names the default wake name; SettingsComposables
                    // pairs it with the title at index 9.
                    l1_2.b("新名字（默认 TorlaNo）", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer11, 6, 0, 131070);
                }
                return E.a;
            case 11:
                q_2 composer12 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer12.E()) {
                    composer12.T();
                } else {
                    // This text is an address rather than a caption; it is wrapped as
                    // platformUrlLabel.
                    l1_2.b("https://platform.example", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer12, 6, 0, 131070);
                }
                return E.a;
            case 12:
                q_2 composer13 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer13.E()) {
                    composer13.T();
                } else {
                    // Platform phone-number label; indices 13 and 14 follow with the password
                    // label and the support-question prompt.
                    l1_2.b("平台手机号", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer13, 6, 0, 131070);
                }
                return E.a;
            case 13:
                q_2 composer14 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer14.E()) {
                    composer14.T();
                } else {
                    l1_2.b("密码", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer14, 6, 0, 131070);
                }
                return E.a;
            case 14:
                q_2 composer15 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer15.E()) {
                    composer15.T();
                } else {
                    l1_2.b("问平台客服…", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer15, 6, 0, 131070);
                }
                return E.a;
            case 15:
                q_2 composer16 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer16.E()) {
                    composer16.T();
                } else {
                    // Styled like index 9 but with ThemeColors.labelColor and the composer style's
                    // o field; wrapped as SettingsComposables.customLabel.
                    l1_2.b("自定义", null, ThemeColors.labelColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, ((r1_2) composer16.m(s1_2.a)).o, composer16, 6, 0, 65530);
                }
                return E.a;
            case 16:
                q_2 composer17 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer17.E()) {
                    composer17.T();
                } else {
                    // Companion-name label whose text names its default; index 17 follows with the
                    // persona label, which notes that it shapes tone.
                    l1_2.b("伴侣名字（默认 小蜂）", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer17, 6, 0, 131070);
                }
                return E.a;
            case 17:
                q_2 composer18 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer18.E()) {
                    composer18.T();
                } else {
                    l1_2.b("角色人设（影响语气与陪伴方式）", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer18, 6, 0, 131070);
                }
                return E.a;
            case 18:
                q_2 composer19 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer19.E()) {
                    composer19.T();
                } else {
                    // Exchange-amount label in yuan, wrapped as exchangeAmountLabel.
                    l1_2.b("兑换金额（元）", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer19, 6, 0, 131070);
                }
                return E.a;
            case 19:
                q_2 composer20 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer20.E()) {
                    composer20.T();
                } else {
                    // Provider label listing three provider names; indices 20 and 21 follow with
                    // the model API key and model-name labels.
                    l1_2.b("服务商（deepseek / qwen / zhipu）", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer20, 6, 0, 131070);
                }
                return E.a;
            case 20:
                q_2 composer21 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer21.E()) {
                    composer21.T();
                } else {
                    l1_2.b("模型 API Key", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer21, 6, 0, 131070);
                }
                return E.a;
            case 21:
                q_2 composer22 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer22.E()) {
                    composer22.T();
                } else {
                    l1_2.b("模型名（如 deepseek-chat）", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer22, 6, 0, 131070);
                }
                return E.a;
            default:
                q_2 composer23 = (q_2) obj;
                if (((((Number) obj2).intValue() & 3) == 2) && composer23.E()) {
                    composer23.T();
                } else {
                    // Reached for index 22 and for any index not matched above; the
                    // gateway-address label says the field may be left empty to use the default.
                    l1_2.b("网关地址（可留空用默认）", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer23, 6, 0, 131070);
                }
                return E.a;
        }
    }
}
