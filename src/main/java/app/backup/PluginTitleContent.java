/*
 * Produces a plugin page title. Kind 0 gives the plugin name plus a "details" suffix, and any
 * other kind gives the name plus a "settings" suffix. The name and suffix are joined with
 * ProtocolUtil.concatStrings and passed to l1_2.b in ThemeColors.primary.
 */
package app.backup;

import H.l1_2;

import K.q_2;

import S2.Unit;

import app.http.ProtocolUtil;

import app.skill.SkillManifest;

import app.theme.ThemeColors;

import f3.Function2;

public final class PluginTitleContent implements Function2 {
    public final int kind;
    public final SkillManifest plugin;

    public PluginTitleContent(SkillManifest plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final Object invoke(Object object0, Object object1) {
        switch(this.kind) {
            case 0: {
                q_2 composer0 = (q_2)object0;
                int v = ((Number)object1).intValue();
                // If the low two bits of the second argument are 2 and E() is true, T() is called
                // and no title text is built.
                if((v & 3) == 2 && composer0.E()) {
                    composer0.T();
                }
                else {
                    // plugin.name is read each time invoke runs rather than stored, so the text
                    // reflects the plugin object's name at that moment.
                    l1_2.b(ProtocolUtil.concatStrings(this.plugin.name, " · 插件详情"), null, ThemeColors.primary, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer0, 0x180, 0, 0x1FFFA);
                }
                return Unit.INSTANCE;
            }
            // Any kind other than 0 lands here, so kind 1, 2 or -1 all give the settings title.
            default: {
                q_2 composer1 = (q_2)object0;
                int v1 = ((Number)object1).intValue();
                if((v1 & 3) == 2 && composer1.E()) {
                    composer1.T();
                }
                else {
                    l1_2.b(ProtocolUtil.concatStrings(this.plugin.name, " · 设置"), null, ThemeColors.primary, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer1, 0x180, 0, 0x1FFFA);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
