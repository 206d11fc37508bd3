// Stand-in for an OpenAI-compatible chat-completions API (not a model): the reply is computed from
// the request. When the last user text names a tool that the request offers, it answers with that
// tool call; after a tool result it reports the result; otherwise it answers the user's words.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.util.Collections
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object LlmStub : StubRoute {
    /** Every request body received, oldest first, for tests to read. */
    val requests: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())

    override fun handle(ex: HttpExchange, host: String, path: String): Boolean {
        if (ex.requestMethod != "POST" || !path.endsWith("/chat/completions")) return false
        val req = Json.parseToJsonElement(StubServers.body(ex)).jsonObject
        requests += req
        val reply = reply(req)
        // A body with no stream field, or with any value but false, is answered as a stream here,
        // whereas the OpenAI API streams only when stream is true and otherwise sends one JSON
        // reply.
        val stream = req["stream"]?.jsonPrimitive?.contentOrNull != "false"
        if (!stream) {
            val message = buildJsonObject {
                put("role", "assistant")
                put("content", reply.text)
                reply.toolCall?.let { tc -> putJsonArray("tool_calls") { add(tc) } }
            }
            // Unlike the OpenAI API, this reply carries only choices, with no id, object, created,
            // model or usage, and its choice has no index.
            StubServers.send(ex, 200, buildJsonObject {
                putJsonArray("choices") { add(buildJsonObject { put("message", message); put("finish_reason", reply.finish) }) }
            }.toString())
            return true
        }
        StubServers.startStream(ex)
        if (reply.toolCall != null) {
            // The whole tool call, with its full arguments string, goes out in one chunk, where
            // the OpenAI API may split the arguments over many deltas, and no chunk here carries
            // id, model or created.
            StubServers.sse(ex, chunk(buildJsonObject { put("role", "assistant"); putJsonArray("tool_calls") { add(reply.toolCall) } }, null))
        } else {
            reply.text.chunked(4).forEach { StubServers.sse(ex, chunk(buildJsonObject { put("content", it) }, null)) }
        }
        StubServers.sse(ex, chunk(buildJsonObject { }, reply.finish))
        StubServers.sse(ex, "[DONE]")
        return true
    }

    private class Reply(val text: String, val toolCall: JsonObject?, val finish: String)

    private fun chunk(delta: JsonObject, finish: String?) = buildJsonObject {
        putJsonArray("choices") {
            add(buildJsonObject { put("index", 0); put("delta", delta); put("finish_reason", finish) })
        }
    }.toString()

    private fun text(content: Any?): String = when (content) {
        is JsonArray -> content.joinToString(" ") { part ->
            val o = part.jsonObject
            o["text"]?.jsonPrimitive?.contentOrNull
                ?: o["image_url"]?.let { "[图片 ${it.toString().length} 字节]" } ?: ""
        }
        is kotlinx.serialization.json.JsonPrimitive -> content.contentOrNull ?: ""
        else -> ""
    }

    private fun reply(req: JsonObject): Reply {
        val messages = req["messages"]?.jsonArray?.map { it.jsonObject } ?: emptyList()
        val last = messages.lastOrNull()
        if (last?.get("role")?.jsonPrimitive?.contentOrNull == "tool") {
            return Reply("结果：" + text(last["content"]).take(300), null, "stop")
        }
        val userText = text(messages.lastOrNull { it["role"]?.jsonPrimitive?.contentOrNull == "user" }?.get("content"))
        val tools = req["tools"]?.jsonArray?.mapNotNull { it.jsonObject["function"]?.jsonObject } ?: emptyList()
        val tool = tools.filter { t -> t["name"]?.jsonPrimitive?.contentOrNull?.let { userText.contains(it, true) } == true }
            .maxByOrNull { it["name"]!!.jsonPrimitive.content.length }
        if (tool != null) {
            val name = tool["name"]!!.jsonPrimitive.content
            val args = arguments(tool, userText.substringAfter(name).trim())
            return Reply("", buildJsonObject {
                put("index", 0); put("id", "call_${requests.size}"); put("type", "function")
                putJsonObject("function") { put("name", name); put("arguments", args.toString()) }
            }, "tool_calls")
        }
        return Reply("你说的是「$userText」。", null, "stop")
    }

    /** `key=value` pairs in the text fill those parameters; the rest of the text fills the first required one. */
    private fun arguments(tool: JsonObject, rest: String): JsonObject {
        val params = tool["parameters"]?.jsonObject
        val props = params?.get("properties")?.jsonObject?.keys ?: emptySet()
        val pairs = Regex("""(\w+)=(\S+)""").findAll(rest).associate { it.groupValues[1] to it.groupValues[2] }
        val required = params?.get("required")?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        val free = Regex("""\w+=\S+""").replace(rest, "").trim()
        return buildJsonObject {
            props.forEach { p -> pairs[p]?.let { put(p, it) } }
            required.firstOrNull { it !in pairs }?.let { if (free.isNotEmpty()) put(it, free) }
        }
    }
}
