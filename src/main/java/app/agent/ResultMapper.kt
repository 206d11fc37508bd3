/*
 * Picks its behavior by kind. Kind 0 rebuilds a ChatMessage's media from items, and kinds 1 to 6
 * append every item to a JsonArrayBuilder. Any other kind extracts a cell value from a regex
 * match. The argument must be the type that its kind casts to, or the cast throws.
 */
package app.agent

import app.data.chat.ChatMedia
import app.data.chat.ChatMessage
import java.util.regex.Pattern
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject

internal class ResultMapper(private val kind: Int, private val items: List<Any?>) : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = when (kind) {
        // Returns a copy of the message with media replaced by the ChatMedia among items.
        0 -> {
            val list = it as ChatMessage
            // Non-ChatMedia items are dropped, so a list holding none of them clears the media.
            list.copy(media = items.filterIsInstance<ChatMedia>())
        }

        // Each item must be a JsonObject. The branch returns Unit, not the builder.
        1 -> {
            val parts = it as JsonArrayBuilder
            items.forEach { a -> parts.add(a as JsonObject) }
        }

        2 -> {
            val acts = it as JsonArrayBuilder
            items.forEach { e -> acts.add(e as JsonObject) }
        }

        3 -> {
            val pages = it as JsonArrayBuilder
            items.forEach { p -> pages.add(p as JsonObject) }
        }

        4 -> {
            val cells = it as JsonArrayBuilder
            items.forEach { c -> cells.add(c as JsonObject) }
        }

        5 -> {
            val slides = it as JsonArrayBuilder
            items.forEach { s -> slides.add(s as JsonObject) }
        }

        6 -> {
            val tracks = it as JsonArrayBuilder
            items.forEach { tr -> tracks.add(tr as JsonObject) }
        }

        else -> {
            // t="s" 时 <v> 是 items 中的索引，否则取 <t> 文本或 <v> 值
            val mr = it as MatchResult
            val tag = mr.groupValues[1]
            val v = Regex("<v>([\\s\\S]*?)</v>").find(tag)?.groupValues?.get(1)
            val t = Regex("<t[^>]*>([\\s\\S]*?)</t>").find(tag)?.groupValues?.get(1)
            // The t="s" attribute is looked for in the whole match, not only in group 1. With
            // <v>3</v> this returns items[3]. A non-numeric or out-of-range index gives null, and
            // a non-String item throws.
            if (v != null && Pattern.compile("t=\"s\"").matcher(mr.value).find())
                items.getOrNull(v.toIntOrNull() ?: -1) as String?
            else t ?: v
        }
    }
}
