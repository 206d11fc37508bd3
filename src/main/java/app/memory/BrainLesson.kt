/*
 * Kotlinx-serializable record pairing a situation with its cause and fix, plus a fixed flag.
 */
package app.memory

import kotlinx.serialization.Serializable

@Serializable
data class BrainLesson(
    val id: Long = System.currentTimeMillis(),

    val situation: String = "",
    val cause: String = "",
    val fix: String = "",
    val fixed: Boolean = false,

    val time: Long = System.currentTimeMillis()
)
