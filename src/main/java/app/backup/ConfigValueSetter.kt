package app.backup

import androidx.compose.runtime.MutableState
import app.skill.SkillConfigItem
import app.skill.SkillManifest

/** Writes a changed config value into the edited value map, selected by [kind]. */
internal class ConfigValueSetter(
    private val item: SkillConfigItem,
    private val state: MutableState<Map<String, String>>,
    private val kind: Int,
) : kotlin.Function1<Any, Unit> {
    /**
     * The map is replaced with a new one rather than mutated, so observers of state see the
     * change. An existing key is overwritten.
     */
    override fun invoke(a: Any) {
        when (kind) {
            0 -> {
                // A slider float is truncated toward zero, e.g. 2.7f gives "2".
                val v = (a as Float).toInt()
                state.value = state.value + (item.key to v.toString())
            }
            1 -> {
                val v = a as Boolean
                // Booleans are stored as "1" or "0".
                state.value = state.value + (item.key to (if (v) "1" else "0"))
            }
            else -> {
                val v = a as String
                state.value = state.value + (item.key to v)
            }
        }
    }
}

/** The settings of [manifest] as saved: the edited values, and each untouched item's default. */
internal fun withConfigDefaults(manifest: SkillManifest, values: Map<String, String>): Map<String, String> =
    values + manifest.config.filter { it.key !in values }.associate { it.key to it.defaultValue }
