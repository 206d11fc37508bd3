/*
 * Decides whether a tool call's result string counts as a failure. Blank and prefixed strings fail
 * at once, JSON objects are judged by their ok, error and result fields, and any other text is
 * judged by keywords.
 */
package app.agent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

internal object ResultChecker {
    /**
     * 判定工具调用结果是否为失败。
     * JSON：ok 为 false → 失败；error 字段非空 → 失败；result 字段含失败关键字 → 失败；
     * 非 JSON → 匹配失败关键字。
     */
    fun isFailureResult(result: String): Boolean {
        if (result.isBlank()) return true
        // 空结果或明确前缀 → 失败
        if (result.startsWith("__SHIZUKU__:")) return true
        // Non-JSON text and JSON that is not an object, such as an array, both become null here
        // and go to keyword matching.
        val obj = runCatching { Json.parseToJsonElement(result).jsonObject }.getOrNull()
        if (obj == null) {
            val lower = result.lowercase()
            return listOf("fail", "failed", "error", "not found", "no activity", "exception", "timeout", "失败", "未找到", "无法", "错误", "超时").any { lower.contains(it) }
        }
        if ((obj["ok"] as? JsonPrimitive)?.booleanOrNull == false) return true
        // error 字段内容非空 → 失败 (an object or array value counts unless it is empty)
        val error = obj["error"]
        // A JSON null becomes null text and does not fail. An empty object or array is ignored,
        // while {"code":1} fails.
        val errorText = if (error is JsonPrimitive) error.contentOrNull else error?.toString()?.takeIf { it != "{}" && it != "[]" }
        errorText?.let { if (!it.isBlank()) return true }
        // A missing, null or non-primitive result field means success.
        val status = (obj["result"] as? JsonPrimitive)?.contentOrNull ?: return false
        return listOf("失败", "未找到", "不支持", "为空", "不允许", "无法", "错误", "没有可点击").any { status.contains(it, ignoreCase = true) }
    }
}
