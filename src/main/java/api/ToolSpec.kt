/*
 * Serializable tool description whose type defaults to function, while function must be present.
 */
package api

import kotlinx.serialization.Serializable

@Serializable
data class ToolSpec(val type: String = "function", val function: FunctionSpec)
