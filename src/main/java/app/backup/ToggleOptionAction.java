package app.backup;

import K.d0_2;

import S2.Pair;

import S2.Unit;

import T2.C_2;

import app.skill.SkillConfigItem;

import f3.Function0;

import java.util.Map;

/**
 * Writes one config key into the map held by state, with the opposite of enabled as a string.
 */
public final class ToggleOptionAction implements Function0 {

    public final SkillConfigItem item;

    public final boolean enabled;

    public final d0_2 state;

    public ToggleOptionAction(SkillConfigItem item, boolean enabled, d0_2 state) {
        this.item = item;
        this.enabled = enabled;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        d0_2 state = this.state;
        Map values = (Map)state.getValue();
        String key = this.item.key;
        // This inverts: true stores "0" and false stores "1". The value is captured, so repeated
        // calls write the same value.
        String v = this.enabled ? "0" : "1";
        Pair entry = new Pair(key, v);
        // The state is set to a new result rather than mutating the map read above.
        state.setValue(C_2.X(values, entry));
        return Unit.INSTANCE;
    }
}
