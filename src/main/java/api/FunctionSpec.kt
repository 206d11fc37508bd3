package api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A function the model may call, described by a name, a description and a JSON `parameters` object. */
@Serializable
@SerialName("com.torlano.app.data.llm.FunctionSpec")
data class FunctionSpec(
    val name: String,
    val description: String = "",
    val parameters: JsonObject = JsonObject(emptyMap()),
)
