/*
 * Flips one option in a map held in a MutableState by writing a new map in which the item's key is
 * set to "0" or "1".
 */
package app.backup;

import androidx.compose.runtime.MutableState;

import kotlin.Pair;

import kotlin.Unit;

import kotlin.collections.MapsKt;

import app.skill.SkillConfigItem;

import kotlin.jvm.functions.Function0;

import java.util.Map;

public final class ToggleOptionAction implements Function0<Unit> {

    public final SkillConfigItem item;

    public final boolean enabled;

    public final MutableState state;

    public ToggleOptionAction(SkillConfigItem item, boolean enabled, MutableState state) {
        this.item = item;
        this.enabled = enabled;
        this.state = state;
    }

    @Override
    public final Unit invoke() {
        MutableState state = this.state;
        Map values = (Map)state.getValue();
        String key = this.item.getKey();
        // The written value is the opposite of enabled: true stores "0" and false stores "1".
        String v = this.enabled ? "0" : "1";
        Pair entry = new Pair(key, v);
        // MapsKt.plus returns a new map with the entry added or replaced. The state therefore gets
        // a fresh object, and the old map is left unchanged.
        state.setValue(MapsKt.plus(values, entry));
        return Unit.INSTANCE;
    }
}
