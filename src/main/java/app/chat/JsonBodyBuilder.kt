/*
 * Fills kotlinx.serialization JSON builders with request bodies, and kind decides whether the
 * argument is an object builder or an array builder. Kind 0 writes one flat request object with
 * the text, the speaker and the audio settings. Kind 1 appends one user message, and a nested
 * instance of kind 2 fills that message's content array with a text part and an image_url part
 * built from the same two strings.
 */
package app.chat

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class JsonBodyBuilder(
    val text: String,
    val speaker: String,
    val kind: Int,
) : Function1<Any?, Unit> {
    // Kind 0 fills a JSON object; the other kinds append objects to a JSON array.
    override fun invoke(it: Any?) {
        when (kind) {
            0 -> {
                // Passing an array builder with kind 0, or an object builder with any other kind,
                // fails at this cast with a ClassCastException.
                val builder = it as JsonObjectBuilder
                builder.put("text", text)
                builder.put("speaker", speaker)
                builder.put("sample_rate", 24000)
                // The same audio parameters as TtsStreamClient's request.
                builder.putJsonObject("audio_params") {
                    put("format", "mp3")
                    put("sample_rate", 24000)
                }
                // additions is stored as the two-character string "{}", not as an empty nested
                // object, so it serialises as a quoted string.
                builder.put("additions", "{}")
            }
            1 -> (it as JsonArrayBuilder).add(
                object : Function1<JsonObjectBuilder, Unit> {
                    override fun invoke(p1: JsonObjectBuilder) {
                        p1.put("role", "user")
                        p1.putJsonArray("content", JsonBodyBuilder(text, speaker, 2))
                    }
                }.let { buildJsonObject(it) },
            )
            else -> {
                val item = it as JsonArrayBuilder
                item.add(
                    object : Function1<JsonObjectBuilder, Unit> {
                        override fun invoke(p1: JsonObjectBuilder) {
                            p1.put("type", "text")
                            p1.put("text", text)
                        }
                    }.let { buildJsonObject(it) },
                )
                item.add(
                    object : Function1<JsonObjectBuilder, Unit> {
                        override fun invoke(p1: JsonObjectBuilder) {
                            p1.put("type", "image_url")
                            // In this branch speaker holds the image URL, which gives
                            // {"type":"image_url","image_url":{"url":speaker}}.
                            p1.putJsonObject("image_url") { put("url", speaker) }
                        }
                    }.let { buildJsonObject(it) },
                )
            }
        }
    }
}
