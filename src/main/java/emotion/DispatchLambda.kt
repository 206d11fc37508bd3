/*
 * Gathers many small callbacks behind one function type, and the id chosen at construction selects
 * which one runs on invoke. Some of them configure JSON builders or add fixed fields to JSON
 * objects. Others format tuning parameters as JSON text, build Office Open XML fragments for
 * slides and sheet rows, or pull capture groups out of regex matches. Case 24 builds on case 20 by
 * creating a DispatchLambda(20) for each row. Each case casts its argument to the type it expects,
 * so an argument of the wrong type makes the cast throw.
 */
package emotion

import app.memory.MemoryItem
import java.util.Locale
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import app.models.Param
import app.models.VoiceTuning

/** A set of small callbacks in one class; [id] picks which one runs. */
class DispatchLambda(private val id: Int) : (Any?) -> Any? {

    override fun invoke(arg: Any?): Any? {
        when (id) {
            0 -> {
                val builder = arg as JsonBuilder
                builder.ignoreUnknownKeys = true
                builder.encodeDefaults = true
                return Unit
            }
            1 -> return (arg as MemoryItem).text
            2 -> return (arg as String).uppercase(Locale.ROOT)
            3 -> {
                val builder = arg as JsonBuilder
                builder.ignoreUnknownKeys = true
                builder.prettyPrint = true
                return Unit
            }
            4 -> {
                val param = arg as Param
                val key = param.key
                val value = VoiceTuning.get(key)
                // Integer params are printed through toLong() and other params through toString(),
                // after a quoted key, which gives a "key":value fragment.
                return "\"" + key + "\":" + (if (param.isInt) value.toLong().toString() else value.toString())
            }
            5 -> {
                val param = arg as Param
                // String fields are wrapped in quotes and min, max, step and isInt are written
                // bare, giving one JSON object per param.
                return "{\"key\":\"${param.key}\",\"label\":\"${param.label}\",\"group\":\"${param.group}\"," +
                    "\"min\":${param.min},\"max\":${param.max},\"step\":${param.step},\"isInt\":${param.isInt}," +
                    "\"unit\":\"${param.unit}\",\"hint\":\"${param.hint}\"}"
            }
            6 -> {
                val param = arg as Param
                val key = param.key
                val value = VoiceTuning.get(key)
                return "\"" + key + "\":" + (if (param.isInt) value.toLong().toString() else value.toString())
            }
            7 -> {
                arg as JsonObjectBuilder
                return Unit
            }
            8 -> {
                val index = arg as Int
                // Worked example: index 0 gives id 256 and r:id rId1, and index 2 gives 258 and
                // rId3.
                return "<p:sldId id=\"" + (index + 256) + "\" r:id=\"rId" + (index + 1) + "\"/>"
            }
            9 -> {
                val text = arg as String
                // The ampersand is replaced first. Otherwise the ampersands of the entities added
                // later, such as &lt;, would be escaped again into &amp;lt;.
                return "<a:p><a:r><a:rPr lang=\"zh-CN\" sz=\"1800\"/><a:t>" +
                    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") +
                    "</a:t></a:r></a:p>"
            }
            10 -> return "<Override PartName=\"/ppt/slides/slide" + (arg as Int) +
                ".xml\" ContentType=\"application/vnd.openxmlformats-officedocument.presentationml.slide+xml\"/>"
            11 -> return (arg as MatchResult).groupValues[1]
            12 -> {
                val match = arg as MatchResult
                // Group 1 is read as a decimal code point, so "65" gives "A". A supplementary
                // value such as 128512 becomes a surrogate pair through Character.toChars. If
                // group 1 is not an integer, the whole match is returned.
                return match.groupValues[1].toIntOrNull()?.let {
                    if (Character.isSupplementaryCodePoint(it)) String(Character.toChars(it)) else it.toChar().toString()
                } ?: match.value
            }
            13 -> {
                val match = arg as MatchResult
                // This case matches the decimal one but reads group 1 in base 16, so "1F600"
                // yields the same character as 128512.
                return match.groupValues[1].toIntOrNull(16)?.let {
                    if (Character.isSupplementaryCodePoint(it)) String(Character.toChars(it)) else it.toChar().toString()
                } ?: match.value
            }
            14 -> return (arg as MatchResult).groupValues[1]
            15 -> return (arg as MatchResult).groupValues[1]
            16 -> {
                val builder = arg as JsonBuilder
                builder.ignoreUnknownKeys = true
                return Unit
            }
            17 -> {
                val entry = arg as Map.Entry<*, *>
                // Turns a map entry into the text "key=value".
                return "${entry.key}=${entry.value}"
            }
            18 -> return (arg as MatchResult).groupValues[1]
            19 -> {
                arg as JsonObjectBuilder
                return Unit
            }
            20 -> {
                val cell = arg as String
                // This writes an inline string cell with whitespace preserved. The apostrophe is
                // escaped here as well, and the ampersand again goes first.
                return "<c t=\"inlineStr\"><is><t xml:space=\"preserve\">" +
                    cell.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                        .replace("\"", "&quot;").replace("'", "&apos;") +
                    "</t></is></c>"
            }
            21 -> return (arg as MatchResult).groupValues[1]
            22 -> return (arg as MatchResult).groupValues[1]
            // Returns true only for a string that contains a non-whitespace character.
            23 -> return !(arg as String).isBlank()
            24 -> {
                val cells = arg as List<*>
                // Each cell is turned into an inline string cell by case 20, and the cells are
                // joined with no separator inside a row element.
                return "<row>" + cells.joinToString("", transform = DispatchLambda(20) as (Any?) -> CharSequence) + "</row>"
            }
            25 -> {
                arg as String
                return Unit
            }
            26 -> {
                val builder = arg as JsonObjectBuilder
                // This case and the next add fixed fields to the JSON object being built.
                builder.put("uid", "demoapp_android")
                return Unit
            }
            27 -> {
                val builder = arg as JsonObjectBuilder
                builder.put("model_name", "bigmodel")
                builder.put("enable_itn", true)
                builder.put("enable_punc", true)
                return Unit
            }
            28 -> {
                arg as String
                return Unit
            }
            else -> {
                val builder = arg as JsonBuilder
                builder.ignoreUnknownKeys = true
                return Unit
            }
        }
    }
}
