/*
 * Serializable chunk with an id, a choice list and a raw JSON error, each defaulting when absent.
 */
package api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class ChatChunk(val id: String? = null, val choices: List<Choice> = emptyList(), val error: JsonElement? = null)
