/*
 * Serializable rule text stored with an action and trigger.
 */
package app.memory

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to their defaults, and id and time each read the clock separately.
 */
@Serializable
data class BrainRule(
    val id: Long = System.currentTimeMillis(),

    val action: String = "",
    val trigger: String = "",
    val rule: String = "",

    val gen: Int = 1,
    val enabled: Boolean = true,

    val time: Long = System.currentTimeMillis()
)
