/*
 * Serializable tool call with defaults on every field, so sparse objects still decode.
 */
package api

import kotlinx.serialization.Serializable

@Serializable
data class ToolCall(
    val id: String = "",
    val type: String = "function",
    val index: Int? = null,
    val function: FunctionCall = FunctionCall("", ""),
)
