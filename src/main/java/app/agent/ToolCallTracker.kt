/*
 * Tracks tool calls. Each record turns the tool name and args into a key, counts consecutive
 * failures of the same key and keeps a set of failing tool names. It also keeps the last 8 keys
 * with their failure flags.
 */
package app.agent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 跟踪连续重复或失败的工具调用。
 */
internal class ToolCallTracker {
    var lastKey: String? = null
    var repeatCount = 0
    var count = 0

    val threshold = 2
    val recentKeys = ArrayDeque<String>()
    val recentResults = ArrayDeque<Boolean>()

    /** 记录一次工具调用 */
    fun record(toolName: String, args: String, result: String) {
        val key = buildKey(toolName, args)
        val failed = ResultChecker.isFailureResult(result)

        if (failed) {
            // A repeated failing key goes 1, 2, and so on, while success resets the count to 0.
            repeatCount = if (key == lastKey) repeatCount + 1 else 1
            failedTools.add(toolName)
        } else {
            repeatCount = 0
            // phone_control 的读屏类动作成功时不清除失败标记
            if (toolName != "phone_control" || !listOf("\"list_clickable\"", "\"dump_screen\"", "\"screen_size\"", "\"screenshot\"").any { args.contains(it) }) {
                failedTools.remove(toolName)
            }
        }
        lastKey = key

        // 滑动窗口：记录最近 8 次调用和结果
        recentKeys.addLast(key)
        recentResults.addLast(ResultChecker.isFailureResult(result))
        // Both deques are trimmed together, so their indexes stay aligned.
        while (recentKeys.size > 8) {
            recentKeys.removeFirst()
            recentResults.removeFirst()
        }
    }

    val failedTools = mutableSetOf<String>()

    companion object {
        /** 参数 JSON 的键排序后拼接为键值对 */
        fun sortedArgs(obj: JsonObject): String =
            obj.keys.sorted().joinToString("&") { k ->
                val v = obj[k]?.jsonPrimitive
                // {"b":" x ","a":1} becomes a=1&b=x. A nested object or array makes jsonPrimitive
                // throw.
                if (v == null) k else "$k=${if (v.isString) v.content.trim() else v.toString()}"
            }

        /** 构建调用键：工具名|参数JSON排序键值对 */
        fun buildKey(tool: String, args: String): String {
            // Blank args give "tool|". Args that are not objects, or that nest values, fall back
            // to the trimmed raw string.
            val argsKey = runCatching {
                sortedArgs(Json.parseToJsonElement(args.ifBlank { "{}" }).jsonObject)
            }.getOrDefault(args.trim())
            return "$tool|$argsKey"
        }
    }
}
