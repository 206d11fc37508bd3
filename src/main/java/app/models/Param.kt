/*
 * Describes one tunable setting: its key, display text, group, allowed range, step, unit and hint.
 */
package app.models

data class Param(
    val key: String,
    val label: String,
    val group: String,
    val min: Float,
    val max: Float,
    val step: Float,
    val isInt: Boolean = false,
    val unit: String = "",
    val hint: String
)
