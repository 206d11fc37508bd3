/*
 * Builds a clickable element whose click runs an ActionRunner for one plugin. It keeps that runner
 * between calls and makes a new one only when an input changes. The stored value is read with O()
 * and replaced through j0() when needed. r0.e then receives the runner together with
 * PanelIcons.pluginIcon.
 */
package app.backup;

import H.r0;

import K.d0_2;

import K.m_2;

import K.q_2;

import S2.Unit;

import android.content.Context;

import app.login.ActionRunner;

import app.plugin.PluginManager;

import app.skill.SkillManifest;

import f3.Function0;

import f3.Function2;

public final class CachedActionContent implements Function2 {
    public final d0_2 state;
    public final SkillManifest plugin;
    public final PluginManager pluginManager;
    public final String pluginKey;
    public final Context context;
    public final Function0 onOpen;

    public CachedActionContent(d0_2 state, Context context, Function0 onOpen, String pluginKey, PluginManager pluginManager, SkillManifest plugin) {
        this.state = state;
        this.plugin = plugin;
        this.pluginManager = pluginManager;
        this.pluginKey = pluginKey;
        this.context = context;
        this.onOpen = onOpen;
    }

    @Override
    public final Object invoke(Object object0, Object object1) {
        q_2 composer = (q_2)object0;
        // When the low two bits of the second argument are 2 and E() returns true, only T() is
        // called and nothing is built or drawn. For example, 6 & 3 = 2 takes this path, while 5 &
        // 3 = 1 does not.
        if((((Number)object1).intValue() & 3) == 2 && composer.E()) {
            composer.T();
            return Unit.INSTANCE;
        }
        // Z(1789897834) and r(false) bracket the stored-value lookup. The six checks below are
        // joined with the non-short-circuit |, so every h and j call runs even after an earlier
        // one has returned true.
        composer.Z(1789897834);
        // The click action is remembered and rebuilt only when one of its inputs changes
        boolean changed = composer.h(this.state) | composer.j(this.plugin) | composer.j(this.pluginManager) | composer.h(this.pluginKey) | composer.j(this.context) | composer.h(this.onOpen);
        Object value = composer.O();
        // A runner is built when an input changed or when the stored value is m_2.a. The new
        // runner goes to j0 and is also used directly for this call.
        if(changed || value == m_2.a) {
            ActionRunner callback0 = new ActionRunner(this.state, this.context, this.onOpen, this.pluginKey, this.pluginManager, this.plugin);
            composer.j0(callback0);
            value = callback0;
        }
        composer.r(false);
        r0.e(((Function0)value), null, false, null, null, null, null, null, null, PanelIcons.pluginIcon, composer, 0x30000000, 510);
        return Unit.INSTANCE;
    }
}
