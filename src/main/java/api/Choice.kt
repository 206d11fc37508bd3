/*
 * Pairs one delta with its finish reason, and a missing delta decodes as an empty Delta.
 */
package api

import kotlinx.serialization.Serializable

@Serializable
internal data class Choice(
    val delta: Delta = Delta(),
    val finish_reason: String? = null,
)
