package app.assistant

import app.callback.Callback
import app.command.CommandRouter
import app.http.HttpClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class HttpTool(
    private val cityName: String,
    private val httpClient: HttpClient,
    private val callback: suspend () -> Boolean,
    private val capability: CommandRouter?, // 宿主能力底座
    private val config: JsonObject,
    private val logger: Callback,
    private val entries: List<String>,
    private val json: Json
) : BridgeClient {
    override val capName: String get() = cityName

    // Runs the plugin through the host capability when the rules have a "host" part, otherwise
    // through the "http" rules, retrying a fallback URL when the first request fails.
    override suspend fun execute(params: JsonObject): String {
        return try {
            // The login check runs before any rule is read, so an unauthenticated call never
            // reaches the host capability or the network.
            if (!callback()) return "{\"ok\":false,\"error\":\"请先登录并完成实名认证后使用功能插件\"}"
            
            val host = config["host"]?.jsonObject
            if (host != null) {
                val cap = host["capability"]?.jsonPrimitive?.contentOrNull ?: return "{\"ok\":false,\"error\":\"host 规则缺 capability\"}"
                val currCaps = this.capability ?: return "{\"ok\":false,\"error\":\"宿主能力底座未注入\"}"

                val strParams = LinkedHashMap<String, String>()
                // Only primitive values are passed on: objects and arrays throw in jsonPrimitive
                // and are skipped, and a JSON null becomes an empty string.
                for ((k, v) in params) { try { strParams[k] = v.jsonPrimitive.contentOrNull ?: "" } catch (_: Throwable) {} }

                var result = currCaps.execute(cap, strParams)

                if (host["passthrough"]?.jsonPrimitive?.contentOrNull == "true") {
                    return result
                }

                val ht = host["template"]?.jsonPrimitive?.contentOrNull
                if (ht != null && !ht.isBlank()) {
                    // {result} is substituted before the parameters, so any parameter placeholder
                    // in the capability output is filled in too.
                    result = ht.replace("{result}", result)
                    for ((k, v) in strParams) result = result.replace("{$k}", v)
                    // Drop placeholders that had no matching parameter
                    result = Regex("""\{[A-Za-z0-9_.\-]+\}""").replace(result, "")
                    // Only a templated result is wrapped as {"ok":true,"result":...}; without a
                    // template the capability output is returned as is.
                    result = buildJsonObject { put("ok", true); put("result", result.trim()) }.toString()
                }
                return result
            }
            
            val http = config["http"]?.jsonObject ?: return "{\"ok\":false,\"error\":\"插件规则缺失 http 部分\"}"
            val urlStr = when (val urlEl = http["url"]) {
                is JsonPrimitive -> urlEl.contentOrNull
                is JsonObject -> (urlEl[resolveTab(params)] ?: urlEl["0"])?.jsonPrimitive?.contentOrNull
                else -> null
            } ?: return "{\"ok\":false,\"error\":\"插件缺 url\"}"
            
            val bodyStr = when (val bodyEl = http["body"]) {
                is JsonPrimitive -> bodyEl.contentOrNull
                is JsonObject -> (bodyEl[resolveTab(params)] ?: bodyEl["0"])?.jsonPrimitive?.contentOrNull
                else -> null
            } ?: "{}"

            val method = http["method"]?.jsonPrimitive?.contentOrNull ?: "GET"
            
            val hObj = http["headers"]?.jsonObject
            val rawHeaders = if (hObj != null) hObj.toStringMap() else emptyMap()

            val primaryUrl = resolveUrl(fillUrlTemplate(urlStr, http, params))
            val primaryBody = fillTemplate(bodyStr, params)
            val primaryHeaders = rawHeaders.fillTemplateMap(params)

            val secondaryUrlRaw = resolveFallback(http, params)
            val format = http["format"]?.jsonPrimitive?.contentOrNull
            val extract = http["extract"]?.jsonObject
            val tmpl = http["template"]?.jsonPrimitive?.contentOrNull
            val passthrough = http["passthrough"]?.jsonPrimitive?.contentOrNull == "true"

            var result = handleRequest(primaryUrl, method, primaryHeaders, primaryBody, params, format, extract, tmpl, passthrough, secondaryUrlRaw != null, 4000L)

            if (result == null || isResultFailed(result)) {
                if (secondaryUrlRaw != null) {
                    val secAuth = http["fallbackHeaders"]?.jsonObject?.toStringMap() ?: emptyMap()
                    val secHeaders = secAuth.fillTemplateMap(params)
                    val secondaryUrl = resolveUrl(fillUrlTemplate(secondaryUrlRaw, http, params))
                    // A blank value or "passthrough" counts as no fallback format.
                    val fFormat = http["fallbackFormat"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() && it != "passthrough" }
                    val fFactor = http["fallbackExtract"]?.jsonObject ?: http["extract"]?.jsonObject
                    val fTmpl = http["fallbackTemplate"]?.jsonPrimitive?.contentOrNull ?: http["template"]?.jsonPrimitive?.contentOrNull
                    // An explicit fallbackPassthrough always wins, even when it is "false"; the
                    // main passthrough is inherited only when fallbackPassthrough is absent.
                    val fPassthrough = http["fallbackPassthrough"]?.jsonPrimitive?.contentOrNull == "true" || 
                                       (http["fallbackPassthrough"] == null && http["passthrough"]?.jsonPrimitive?.contentOrNull == "true")
                    
                    // The fallback reuses the primary method and filled body; only the URL,
                    // headers and output rules can differ.
                    result = handleRequest(secondaryUrl, method, secHeaders, primaryBody, params, fFormat, fFactor, fTmpl, fPassthrough, true, 8000L)
                }
            }

            // A result counts only if it is non-null and not marked failed, whichever attempt
            // produced it.
            if (result != null && !isResultFailed(result)) result else "{\"ok\":false,\"error\":\"插件请求失败(直连与服务器均不可达)\"}"
        } catch (e: Exception) {
            buildJsonObject { put("ok", false); put("error", "插件执行异常：" + e.message) }.toString()
        }
    }
}
