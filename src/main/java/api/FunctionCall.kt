/*
 * Names a function and holds its arguments as raw JSON text, which defaults to an empty JSON
 * object.
 */
package api

import kotlinx.serialization.Serializable

@Serializable
data class FunctionCall(
    val name: String = "",
    val arguments: String = "{}",
)
