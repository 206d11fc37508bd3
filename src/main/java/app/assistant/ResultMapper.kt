/*
 * Turns one input into one output, with the work chosen by mode. Mode 0 reads a weather page's
 * HTML and builds a WeatherDay from the h1 text and from the paragraphs HttpTool extracts for the
 * classes wea, tem and win. Any other mode writes parameter schemas from source.config's "params"
 * array into the JsonObjectBuilder it is given. The input must have the type its mode expects, or
 * the cast throws ClassCastException.
 */
package app.assistant

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class ResultMapper(
    val source: HttpTool,
    val mode: Int
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        when (mode) {
            0 -> {
                val html = p1 as String
                // The lazy group takes the first h1 only, and [\s\S] lets it span newlines; with
                // no h1 the city is "".
                val city = Regex("<h1[^>]*>([\\s\\S]*?)</h1>").find(html)
                    ?.groupValues
                    ?.get(1)
                    ?.let { HttpTool.cleanHtml(it) }
                    ?: ""

                val weather = HttpTool.extractParagraphByClass(html, "wea")
                val tem = HttpTool.extractParagraphByClass(html, "tem")
                // Every signed integer before ℃ is collected in order. For example, "28℃/19℃"
                // gives ["28","19"], so high is 28 and low is 19. A single value leaves low as "".
                val temValues = Regex("(-?\\d+)℃").findAll(tem).map { it.groupValues[1] }.toList()
                val wind = HttpTool.extractParagraphByClass(html, "win")

                // Null comes back only when both city and weather are blank; otherwise any field
                // may be an empty string.
                return if (city.isBlank() && weather.isBlank()) {
                    null
                } else {
                    WeatherDay(
                        label = city,
                        weather = weather,
                        high = temValues.getOrNull(0) ?: "",
                        low = temValues.getOrNull(1) ?: "",
                        wind = wind
                    )
                }
            }

            else -> {
                val params = p1 as JsonObjectBuilder
                // A missing "params" adds nothing, but a value that is not an array makes
                // jsonArray throw.
                val items = source.config["params"]?.jsonArray ?: JsonArray(emptyList())
                for (item in items) {
                    // Entries that are not objects, or that have no key, are skipped.
                    val param = runCatching { item.jsonObject }.getOrNull() ?: continue
                    val key = param["key"]?.jsonPrimitive?.contentOrNull ?: continue
                    // The type defaults to "string" and the description to the key itself. A
                    // repeated key replaces the earlier entry.
                    params.putJsonObject(key) {
                        put("type", param["type"]?.jsonPrimitive?.contentOrNull ?: "string")
                        put("description", param["description"]?.jsonPrimitive?.contentOrNull ?: key)
                    }
                }
                // The result is the filled builder; Unit only marks completion.
                return Unit
            }
        }
    }
}
