/*
 * Immutable string record for one skill configuration entry, compared by value.
 */
package app.skill

data class SkillConfigItem(
    val key: String,
    val label: String,
    val type: String,
    val defaultValue: String,
    val options: List<String>
)
