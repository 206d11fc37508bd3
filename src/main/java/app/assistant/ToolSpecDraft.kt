/*
 * Describes a tool for a model as a name, a description and a JSON Schema parameter object, plus a
 * helper that builds that object when every parameter is a string.
 */
package app.assistant

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

data class ToolSpecDraft(
    val name: String,
    val description: String,
    val parameters: JsonObject,
    val routingKeywords: List<String> = emptyList()
)

/** The spec of a built-in tool whose parameters are all strings: [params] as (name to description). */
fun stringParamsSpec(name: String, description: String, vararg params: Pair<String, String>, required: List<String> = emptyList()) =
    ToolSpecDraft(
        name = name,
        description = description,
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                // Each pair becomes one string property; a later pair with the same name replaces
                // the earlier one in the object.
                for ((param, desc) in params) putJsonObject(param) { put("type", "string"); put("description", desc) }
            }
            /**
             * The required array is left out entirely when the list is empty.
             */
            if (required.isNotEmpty()) putJsonArray("required") { required.forEach { add(it) } }
        },
    )
