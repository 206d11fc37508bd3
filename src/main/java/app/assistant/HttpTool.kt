/*
 * Turns a plugin's JSON rule into either a call on the host's command router or an HTTP request,
 * then reshapes the response into one JSON result string. execute reads the rule and fills
 * placeholders in the URL, body and headers from the call arguments, stored config values and
 * parameter defaults. It then hands the request to handleRequest, which sends it through
 * getPlayUrl and does one of three things: returns the body, fills a template from extracted
 * paths, or passes the body to a parser picked by the rule's format. Those parsers make further
 * requests with their own timeouts and report failure as an empty result list or an object whose
 * ok is false. execute checks that ok flag through isResultFailed to decide whether to retry the
 * fallback URL.
 */
package app.assistant

import api.LlmClient2
import app.command.CommandRouter
import java.net.URLEncoder
import java.util.regex.Pattern
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// The handler that sends a request, then reshapes the response for each known
// source into a JSON result string.
// Members used here but declared elsewhere in the HttpTool class:
//   fun extractTagContent(s: String, tag: String): String
//   fun cleanHtml(s: String): String
//   suspend fun getPlayUrl(s: String, url: String, headers: Map<String, String>, body: String?, asStream: Boolean, timeoutMs: Long): String?
//   suspend fun parseSearchResults(s: String, headers: Map<String, String>): String?
//   suspend fun buildSearchResult(s: String, headers: Map<String, String>): String?
//   suspend fun searchVideos(s: String, headers: Map<String, String>): String?
//   suspend fun queryWeather(s: String, city: String, days: Int): String?
//   fun isResultFailed(s: String): Boolean

// Walks a path such as "data.items[0].name" through a JSON element.
private fun at(el: JsonElement, path: String): JsonElement? {
  // Each match is either a run of name characters (group 1) or a bracketed index (group 2), and
  // ifBlank picks whichever matched; "data.items[0].name" becomes ["data", "items", "0", "name"].
  val segs = Regex("""([^.\[]+)|\[(\d+)\]""").findAll(path).map { m ->
    m.groupValues[1].ifBlank { m.groupValues[2] }
  }.toList()
  var cur: JsonElement? = el
  for (seg in segs) {
    // Any all-digit segment is treated as an array index, so a key such as "2024" can only be
    // reached when the current element is an array.
    val idx = seg.toIntOrNull()
    // A segment applied to the wrong kind of element gives null, and so does an index past the
    // end, because getOrNull is used.
    cur = if (idx != null) (cur as? JsonArray)?.getOrNull(idx) else (cur as? JsonObject)?.get(seg)
    // Stops at the first missing step and returns null; an empty path has no segments and returns
    // el itself.
    if (cur == null) break
  }
  return cur
}

/**
 * A plugin tool: turns a plugin's rule ([config]: host / http parts, params, routingKeywords) into a
 * host capability call or HTTP requests, and reshapes known sources (music, video, weather, search)
 * into results for the big screen. It is also the ApiService the request functions of this package
 * (geocodeRequest, seasonRequest, ...) run on.
 */
class HttpTool(
  val httpClient: LlmClient2,
  private val capability: CommandRouter?, // 宿主能力底座
  private val name: String,
  private val description: String,
  val config: JsonObject,
  // Platform token for /api/plugin/http calls (ResolveNameAction).
  private val mapper: suspend () -> String,
  // Login and real-name verification (LoadStateAction).
  private val callback: suspend () -> Boolean,
  private val getHostUrl: () -> String,
  private val getStorageValueFunc: () -> Map<String, String>,
  private val entries: List<String>,
  val baseUrl: String = "https://api.bilibili.com",
) : Tool {

  /**
   * One parser instance, reused by every parse in these methods; ignoreUnknownKeys lets responses
   * carry fields that no code here reads.
   */
  val json = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    explicitNulls = false
  }

  /**
   * Builds the tool spec from the constructor's name and description, an object schema, and the
   * trigger words.
   */
  override fun getDefinition(): ToolSpecDraft {
    // A missing routingKeywords gives an empty list; an entry that is JSON null gives a null
    // content and is dropped by mapNotNull.
    val rawKeywords = config["routingKeywords"]?.jsonArray ?: JsonArray(emptyList())
    val keywords = rawKeywords.mapNotNull { item ->
      item.jsonPrimitive.contentOrNull
    }
    // The constructor's entries come first and distinct keeps the first occurrence, so a keyword
    // that repeats an entry adds nothing.
    val triggers = (entries + keywords).distinct()

    val jsonSchema = buildJsonObject {
      put("type", "object")
      putJsonObject("properties") {
        // The schema's properties are filled by applying ResultMapper(this@HttpTool, 1) to the
        // properties builder; only "type": "object" is fixed here.
        ResultMapper(this@HttpTool, 1)(this)
      }
    }

    return ToolSpecDraft(name, description, jsonSchema, triggers)
  }

  /**
   * Helpers that need no instance state; handleRequest uses cleanHtml and extractTagContent, and
   * execute uses resolveTab, resolveFallback and toStringMap.
   */
  companion object {
    // Applied in order, after the CDATA markers are removed
    private val CLEAN_REGEXES: List<Pair<Regex, String>> = listOf(
      Regex("</?[a-zA-Z][^>]*>") to "",           // strip html tags
      Regex("&nbsp;|&ensp;") to " ",              // non-breaking spaces
      Regex("&lt;") to "<",
      Regex("&gt;") to ">",
      Regex("&quot;") to "\"",
      Regex("&#0183;") to "·",
      Regex("&amp;") to "&",
    )

    /**
     * Turns an HTML or RSS fragment into one line of plain text, with tags removed, entities
     * decoded and whitespace collapsed.
     */
    fun cleanHtml(html: String): String {
      // CDATA markers go first, so markup wrapped in CDATA becomes ordinary text and its tags are
      // stripped with the rest.
      var result = html.replace("<![CDATA[", "").replace("]]>", "")
      // "&amp;" is decoded last, so a double-escaped entity decodes only once: "A&amp;lt;B" has no
      // "&lt;" to match and ends as "A&lt;B".
      for ((pat, rep) in CLEAN_REGEXES) {
        // Tags are stripped before entities are decoded, so an escaped "&lt;b&gt;" survives as
        // literal "<b>".
        result = result.replace(pat, rep)
      }
      // decimal and hexadecimal character references
      result = Regex("&#(\\d+);").replace(result) {
        // Runs after "&amp;" is decoded, so "&amp;#65;" also ends as "A". A number too large for
        // an Int, or one that is not a valid code point, leaves the reference as it was.
        it.groupValues[1].toIntOrNull()?.takeIf { cp -> Character.isValidCodePoint(cp) }?.let { cp -> String(Character.toChars(cp)) } ?: it.value
      }
      // Hex form, parsed in base 16: "&#x41;" becomes "A", with the same fallback to the original
      // text.
      result = Regex("&#x([0-9a-fA-F]+);").replace(result) {
        it.groupValues[1].toIntOrNull(16)?.takeIf { cp -> Character.isValidCodePoint(cp) }?.let { cp -> String(Character.toChars(cp)) } ?: it.value
      }
      // Runs after decoding, so spaces from &nbsp; and &ensp; collapse too.
      result = result.replace(Regex("\\s+"), " ")          // collapse whitespace
      // The collapse can leave one space at either end, which trim removes.
      return result.trim()
    }

    /**
     * Returns the inner text of the first <tag>…</tag> pair, or "" when there is none. The lazy
     * group stops at the nearest closing tag, so for "<title>A</title><title>B</title>" and
     * "title" the result is "A". Only a tag with no attributes matches.
     */
    fun extractTagContent(html: String, tag: String): String {
      val pattern = Regex("<$tag>([\\s\\S]*?)</$tag>", RegexOption.IGNORE_CASE)
      return pattern.find(html)?.groupValues?.get(1) ?: ""
    }

    // Readable text of the first <p class="...className...">…</p>, followed by the title="…" attributes inside it
    fun extractParagraphByClass(html: String, className: String): String {
      // Quoting makes class names that contain regex characters such as "." match literally.
      val patternClass = Pattern.quote(className)
      // The word boundaries also match at a hyphen, so className "item" finds class="item-main".
      // Only the first matching <p> is used.
      val pClass = Regex("<p[^>]*class=\"[^\"]*\\b" + patternClass + "\\b[^\"]*\"[^>]*>([\\s\\S]*?)</p>", RegexOption.IGNORE_CASE)
      // With no match the block is "", and both the cleaned text and the title list come out
      // empty.
      val block = pClass.find(html)?.groupValues?.get(1) ?: ""
      val cb = cleanHtml(block)

      // title="..."
      val titleAttr = Regex("title=\"([^\"]+)\"").findAll(block)
        .map { it.groupValues[1] }
        .filter { !cb.contains(it) }
        .toList()
        .joinToString(" ")
      // Titles whose text already appears in the cleaned block are filtered out above; trim
      // removes the joining space when either side is empty.
      return (cb + " " + titleAttr).trim()
    }

    /**
     * The tab key used to pick one entry from a URL, body or fallback object.
     */
    private fun resolveTab(params: JsonObject): String {
      val tab = params["tab"]?.jsonPrimitive
      // Order: a "tab" argument, then the first argument's value in the object's order, then "0";
      // for {"q":"x"} the tab is "x".
      return tab?.contentOrNull ?: params.values.firstOrNull()?.jsonPrimitive?.contentOrNull ?: "0"
    }

    /**
     * Called with the rule's http part. A non-null result tells execute that a retry is possible.
     */
    private fun resolveFallback(config: JsonObject, params: JsonObject): String? {
      // "fallback" is read before "fallbackUrl". A JSON null under "fallback" is still present, so
      // it hides "fallbackUrl" and yields null below.
      val primary = config["fallback"] ?: config["fallbackUrl"] ?: return null
      return when (primary) {
        is JsonPrimitive -> primary.contentOrNull
        is JsonObject -> {
          // An object fallback is keyed by tab, with "0" used when that tab has no entry; an array
          // or other kind gives no fallback.
          val tab = resolveTab(params)
          (primary[tab] ?: primary["0"])?.jsonPrimitive?.contentOrNull
        }
        else -> null
      }
    }

    /**
     * Header maps come from JSON objects; entries whose value is JSON null have null content and
     * are left out.
     */
    private fun JsonObject.toStringMap(): Map<String, String> {
      return entries.mapNotNull { (key, value) ->
        val text = value.jsonPrimitive.contentOrNull
        if (text != null) key to text else null
      }.toMap()
    }

  }

  // ---- capName, execute ----

    override fun getName(): String = name

    // Runs the plugin through the host capability when the rules have a "host" part, otherwise
    // through the "http" rules, retrying a fallback URL when the first request fails.
    override suspend fun execute(params: JsonObject): String {
        // Any Exception thrown below ends up as an ok:false object carrying the exception message.
        return try {
            // The gate runs before any rule is read, so no router call or request is made while it
            // returns false.
            if (!callback()) return "{\"ok\":false,\"error\":\"请先登录并完成实名认证后使用功能插件\"}"
            
            // A "host" part takes precedence: when it is present, the "http" part is never read.
            val host = config["host"]?.jsonObject
            if (host != null) {
                // The capability name is required; the router may also be absent and is checked
                // next.
                val cap = host["capability"]?.jsonPrimitive?.contentOrNull ?: return "{\"ok\":false,\"error\":\"host 规则缺 capability\"}"
                val currCaps = this.capability ?: return "{\"ok\":false,\"error\":\"宿主能力底座未注入\"}"

                val strParams = LinkedHashMap<String, String>()
                // Arguments become strings; JSON null becomes "", and objects or arrays throw in
                // jsonPrimitive and are skipped.
                for ((k, v) in params) { try { strParams[k] = v.jsonPrimitive.contentOrNull ?: "" } catch (_: Throwable) {} }

                // The router's string result is used unchanged unless a template is set below.
                var result = currCaps.execute(cap, strParams)

                // Both JSON true and the string "true" have content "true", so either form turns
                // passthrough on.
                if (host["passthrough"]?.jsonPrimitive?.contentOrNull == "true") {
                    return result
                }

                val ht = host["template"]?.jsonPrimitive?.contentOrNull
                if (ht != null && !ht.isBlank()) {
                    // {result} is filled first and the arguments after, so a "{k}" inside the
                    // router's result is also replaced. For "Done: {result} in {city}" with result
                    // "ok" and city "Paris", the text is "Done: ok in Paris".
                    result = ht.replace("{result}", result)
                    for ((k, v) in strParams) result = result.replace("{$k}", v)
                    // Drop placeholders that had no matching parameter
                    result = Regex("""\{[A-Za-z0-9_.\-]+\}""").replace(result, "")
                    result = buildJsonObject { put("ok", true); put("result", result.trim()) }.toString()
                }
                // With no template, or a blank one, the router's result is returned as it came,
                // without an ok wrapper.
                return result
            }
            
            // Without a host part, the http part is required.
            val http = config["http"]?.jsonObject ?: return "{\"ok\":false,\"error\":\"插件规则缺失 http 部分\"}"
            // url is either a string or an object keyed by tab, using the "0" entry when the tab
            // has none.
            val urlStr = when (val urlEl = http["url"]) {
                is JsonPrimitive -> urlEl.contentOrNull
                is JsonObject -> (urlEl[resolveTab(params)] ?: urlEl["0"])?.jsonPrimitive?.contentOrNull
                else -> null
            } ?: return "{\"ok\":false,\"error\":\"插件缺 url\"}"
            
            // body follows the same string-or-tab-object rule; a missing body becomes "{}".
            val bodyStr = when (val bodyEl = http["body"]) {
                is JsonPrimitive -> bodyEl.contentOrNull
                is JsonObject -> (bodyEl[resolveTab(params)] ?: bodyEl["0"])?.jsonPrimitive?.contentOrNull
                else -> null
            } ?: "{}"

            val method = http["method"]?.jsonPrimitive?.contentOrNull ?: "GET"
            
            val hObj = http["headers"]?.jsonObject
            // Header values that are JSON null are dropped, and objects or arrays throw.
            val rawHeaders = if (hObj != null) hObj.toStringMap() else emptyMap()

            // Placeholders are filled and encoded before resolveUrl, and the fill leaves {direct},
            // {host} and {proxy} as they are, so resolveUrl still sees its prefix.
            val primaryUrl = resolveUrl(fillUrlTemplate(urlStr, http, params))
            // Values filled into the body are escaped for JSON string context, while the URL fill
            // encodes values instead.
            val primaryBody = fillTemplate(bodyStr, params)
            val primaryHeaders = fillTemplateMap(rawHeaders, params)

            // Read from the http part, so "fallback" and "fallbackUrl" sit beside "url".
            val secondaryUrlRaw = resolveFallback(http, params)
            val format = http["format"]?.jsonPrimitive?.contentOrNull
            val extract = http["extract"]?.jsonObject
            val tmpl = http["template"]?.jsonPrimitive?.contentOrNull
            val passthrough = http["passthrough"]?.jsonPrimitive?.contentOrNull == "true"

            // The tenth argument reaches getPlayUrl as its timeout switch, so the primary request
            // is limited to 4000 ms only when a fallback exists; without one it has no timeout.
            var result = handleRequest(primaryUrl, method, primaryHeaders, primaryBody, params, format, extract, tmpl, passthrough, secondaryUrlRaw != null, 4000L)

            // Retries when the request failed or timed out (null), when a parser returned null, or
            // when the result carries ok:false.
            if (result == null || isResultFailed(result)) {
                if (secondaryUrlRaw != null) {
                    // fallbackHeaders replace the primary headers entirely; with no
                    // fallbackHeaders the retry is sent with no configured headers.
                    val secAuth = http["fallbackHeaders"]?.jsonObject?.toStringMap() ?: emptyMap()
                    val secHeaders = fillTemplateMap(secAuth, params)
                    val secondaryUrl = resolveUrl(fillUrlTemplate(secondaryUrlRaw, http, params))
                    // The primary format is not inherited. A blank fallbackFormat, or the word
                    // "passthrough", leaves the format null, which sends the retry down the raw or
                    // extract path.
                    val fFormat = http["fallbackFormat"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() && it != "passthrough" }
                    // extract and template fall back to the primary values when there is no
                    // fallback-specific value.
                    val fFactor = http["fallbackExtract"]?.jsonObject ?: http["extract"]?.jsonObject
                    val fTmpl = http["fallbackTemplate"]?.jsonPrimitive?.contentOrNull ?: http["template"]?.jsonPrimitive?.contentOrNull
                    // An explicit fallbackPassthrough decides on its own, even when false; the
                    // primary passthrough is used only when that key is absent.
                    val fPassthrough = http["fallbackPassthrough"]?.jsonPrimitive?.contentOrNull == "true" || 
                                       (http["fallbackPassthrough"] == null && http["passthrough"]?.jsonPrimitive?.contentOrNull == "true")
                    
                    // Same method and primary body, always with an 8000 ms timeout.
                    result = handleRequest(secondaryUrl, method, secHeaders, primaryBody, params, fFormat, fFactor, fTmpl, fPassthrough, true, 8000L)
                }
            }

            // A result from either attempt that is null or ok:false ends as the generic failure
            // object.
            if (result != null && !isResultFailed(result)) result else "{\"ok\":false,\"error\":\"插件请求失败(直连与服务器均不可达)\"}"
        } catch (e: Exception) {
            // A null exception message is concatenated as the text "null".
            buildJsonObject { put("ok", false); put("error", "插件执行异常：" + e.message) }.toString()
        }
    }

  // ---- getPlayUrl, getDownloadUrl, getSongUrl, getSongUrls ----

    // Any failure of the request, including a timeout, yields null.
    suspend fun getPlayUrl(
        endpoint: String,
        method: String,
        headers: Map<String, String>?,
        body: String?,
        withTimeout: Boolean,
        timeoutMs: Long,
    ): String? {
        // Timeout cancellation from withTimeout is an Exception, so a timeout also returns null
        // here.
        return try {
            if (withTimeout) {
                kotlinx.coroutines.withTimeout(timeoutMs) {
                    // Missing headers become an empty map and a missing body becomes "" before
                    // dispatch.
                    requestWrapper { methodDispatch(method, this@HttpTool, endpoint, headers ?: emptyMap(), body ?: "") }
                }
            } else {
                requestWrapper { methodDispatch(method, this@HttpTool, endpoint, headers ?: emptyMap(), body ?: "") }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the first progressive stream URL for an episode id, or "" on any failure.
     */
    suspend fun getDownloadUrl(epId: String, headers: Map<String, String>): String {
        val out = try {
            // A request that runs longer than 8 s throws and is caught below as a failure.
            kotlinx.coroutines.withTimeout(8_000L) {
                // Asks for the progressive (durl) stream, which is what is read below.
                playUrlEpRequest(this@HttpTool, epId, headers)
            }
        } catch (t: Throwable) {
            null
        } ?: return ""

        return try {
            val root = json.parseToJsonElement(out).jsonObject
            // The stream info is read from "result", or from "data" when "result" is absent.
            val result = root["result"]?.jsonObject ?: root["data"]?.jsonObject ?: return ""
            // Takes "url" from the first entry of "durl", falling back to the first entry of
            // "durls", then to "".
            val durls = result["durl"]?.jsonArray
            durls?.firstOrNull()?.jsonObject?.get("url")?.jsonPrimitive?.contentOrNull
                ?: result["durls"]?.jsonArray?.firstOrNull()?.jsonObject?.get("url")?.jsonPrimitive?.contentOrNull
                ?: ""
        } catch (t: Throwable) {
            ""
        }
    }

    // Looks up the cid first, then requests the play URL for that cid.
    suspend fun getSongUrl(bvid: String, headers: Map<String, String>): String {
        // First request: the video info for the bvid, within 8 s.
        val pageList = try {
            kotlinx.coroutines.withTimeout(8_000L) {
                videoInfoRequest(this@HttpTool, bvid, headers)
            }
        } catch (t: Throwable) {
            null
        } ?: return ""

        val cidValue = try {
            // The cid is read from data.cid; a numeric cid yields its digits as text.
            json.parseToJsonElement(pageList).jsonObject["data"]?.jsonObject
                ?.get("cid")?.jsonPrimitive?.contentOrNull
        } catch (t: Throwable) {
            null
        } ?: return ""

        // An empty cid stops here, before the second request is sent.
        if (cidValue.isBlank()) return ""

        // Second request, with its own 8 s limit, so one call can take up to about 16 s.
        val body = try {
            kotlinx.coroutines.withTimeout(8_000L) {
                // Asks for the progressive (durl) stream, which is what is read below.
                playUrlBvRequest(this@HttpTool, bvid, cidValue, headers)
            }
        } catch (t: Throwable) {
            null
        } ?: return ""

        // Only the first entry of data.durl is read.
        return try {
            json.parseToJsonElement(body).jsonObject["data"]?.jsonObject
                ?.get("durl")?.jsonArray?.firstOrNull()
                ?.jsonObject?.get("url")?.jsonPrimitive?.contentOrNull ?: ""
        } catch (t: Throwable) {
            ""
        }
    }

    /**
     * Batch-fetches direct links for several song ids in one request and returns them keyed by id.
     */
    suspend fun getSongUrls(ids: List<String>, headers: Map<String, String>): Map<String, String> {
        val empty = emptyMap<String, String>()
        // An empty id list returns at once, with no request.
        if (ids.isEmpty()) return empty
        // The ids are joined into a bracketed list and URL-encoded: ["1","2"] becomes "[1,2]",
        // sent as %5B1%2C2%5D.
        val encoded = java.net.URLEncoder.encode("[" + ids.joinToString(",") + "]", "UTF-8")
        // A failed Result from the client gives an empty map.
        val body = httpClient.get(
            "https://music.163.com/api/song/enhance/player/url?ids=$encoded&br=320000",
            headers
        ).getOrNull() ?: return empty

        return try {
            val root = json.parseToJsonElement(body).jsonObject
            val data = root["data"]?.jsonArray ?: return empty
            val result = ArrayList<Pair<String, String>>(data.size)
            data.forEach { el ->
                val o = el.jsonObject
                // Entries with no id, or whose url is JSON null, are skipped.
                val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                val url = o["url"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                // Links are normalised to https before they are stored.
                result += Pair(id, toUrl(url))
            }
            // If an id appears twice, toMap keeps the later link.
            result.toMap()
        } catch (t: Throwable) {
            empty
        }
    }

  // ---- weather fetchers ----

    suspend fun getDailyForecast(city: String, days: Int): String? {
        // Looks up the city's coordinates, then its daily forecast, and formats one line per day;
        // any failed step returns null.
        val ua = mapOf("User-Agent" to "AssistantApp/2.0 (contact@assistant.example)")
        // 1. 地理编码
        val geocodeText = runCatching { withTimeout(10_000) { geocodeRequest(this@HttpTool, city, ua) } }.getOrNull() ?: return null
        // Only the first geocoding match is used; an empty or missing results array returns null.
        val location = runCatching {
            json.parseToJsonElement(geocodeText).jsonObject["results"]?.jsonArray?.firstOrNull()?.jsonObject
        }.getOrNull() ?: return null
        // Coordinates are kept as text and passed to the forecast request as they are.
        val lat = location["latitude"]?.jsonPrimitive?.contentOrNull ?: return null
        val lon = location["longitude"]?.jsonPrimitive?.contentOrNull ?: return null

        // 2. 天气预报
        val forecastText = runCatching { withTimeout(10_000) { forecastRequest(this@HttpTool, lat, lon, days, ua) } }.getOrNull() ?: return null
        // Each daily field is a parallel array indexed by day.
        val daily = runCatching {
            json.parseToJsonElement(forecastText).jsonObject["daily"]?.jsonObject
        }.getOrNull() ?: return null

        // A missing array becomes an empty list, so the index lookups below fall back to defaults
        // instead of failing.
        val times = daily["time"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        val codes = daily["weather_code"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull?.toIntOrNull() } ?: emptyList()
        val maxTemps = daily["temperature_2m_max"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull?.toDoubleOrNull() } ?: emptyList()
        val minTemps = daily["temperature_2m_min"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull?.toDoubleOrNull() } ?: emptyList()
        val winds = daily["wind_speed_10m_max"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull?.toDoubleOrNull() } ?: emptyList()

        // No dates means no usable forecast.
        if (times.isEmpty()) return null

        // The date array sets the number of lines; the other arrays are read at the same index.
        val result = (0 until times.size).map { i ->
            val date = times.getOrNull(i) ?: ""
            // drop(5) removes the year and hyphen from a yyyy-MM-dd date.
            val shortDate = date.drop(5) // "04-04"
            // A missing code becomes -1, which falls to the else wording, as does any code not
            // listed.
            val code = codes.getOrNull(i) ?: -1
            val cnWeather = when (code) {
                0 -> "晴"; 1,2 -> "多云"; 3 -> "阴"; 45,48 -> "雾"
                51,53,55,56,57 -> "毛毛雨"; 61,63,65,66,67 -> "雨"; 80,81,82 -> "雨"
                71,73,75,77,85,86 -> "雪"; 95,96,99 -> "雷雨"
                else -> "天气变化"
            }
            // toInt truncates toward zero: 12.7 gives 12 and -3.6 gives -3.
            val maxT = maxTemps.getOrNull(i)?.toInt()
            val minT = minTemps.getOrNull(i)?.toInt()
            // Both temperatures are needed; if either is missing the line shows "--".
            val temperatureText = if (maxT != null && minT != null) "$maxT/$minT℃" else "--"
            // The wind part is added only when that day has a wind value.
            val windInfo = winds.getOrNull(i)?.let { "，风速${it.toInt()}km/h" } ?: ""
            "$shortDate $cnWeather $temperatureText$windInfo"
        }
        // The header count is the number of dates returned, which may differ from days.
        return "${city}未来${result.size}天：\n" + result.joinToString("\n")
    }

    /**
     * Returns the triple (temp, weather, SD) read from the realtime page, or null on failure.
     */
    suspend fun getCurrentWeather(url: String): Triple<String, String, String>? {
        val extraHeaders = mapOf(
            "Referer" to "https://www.weather.com.cn/",
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Safari/537.36"
        )
        // The request has an 8 s limit; a failure or timeout returns null.
        val text = runCatching { withTimeout(8_000) { realtimeWeatherRequest(this@HttpTool, url, extraHeaders) } }.getOrNull() ?: return null

        // 解析 JSON
        val jsonMatcher = Pattern.compile("\\{[\\s\\S]*\\}").matcher(text)
        // The greedy match spans from the first "{" to the last "}", stripping a script wrapper
        // such as "var x = {...};" down to the object.
        val jsonMatch = if (jsonMatcher.find()) jsonMatcher.group() else null
        if (jsonMatch == null) return null

        val data = runCatching { json.parseToJsonElement(jsonMatch).jsonObject }.getOrNull() ?: return null
        // Missing fields become "", so a partial object still yields a triple.
        val feelsLike = data["temp"]?.jsonPrimitive?.contentOrNull ?: ""
        val condition = data["weather"]?.jsonPrimitive?.contentOrNull ?: ""
        // "65%" becomes "65"; the callers add their own percent sign.
        val humidity = data["SD"]?.jsonPrimitive?.contentOrNull?.replace("%", "") ?: ""

        return Triple(feelsLike, condition, humidity)
    }

    /**
     * Returns the per-day entries from the forecast page, at most maxHours of them, or an empty
     * list on any failure.
     */
    suspend fun getHourlyForecast(url: String, maxHours: Int): List<WeatherDay> {
        val extraHeaders = mapOf(
            "Referer" to "https://www.weather.com.cn/",
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Safari/537.36"
        )
        // The request has a 10 s limit; a failure or timeout gives an empty list.
        val text = runCatching { withTimeout(10_000) { cityWeatherRequest(this@HttpTool, url, extraHeaders) } }.getOrNull() ?: return emptyList()

        // Only the first <ul> whose class attribute is exactly "t clearfix" is read.
        val ulMatch = Regex("""<ul class="t clearfix">([\s\S]*?)</ul>""").find(text)
        if (ulMatch == null) return emptyList()
        val listContent = ulMatch.groupValues[1]
        // Each <li> body is handed to ResultMapper(this, 0); entries for which it gives null are
        // dropped.
        val items = Regex("""<li[^>]*>([\s\S]*?)</li>""").findAll(listContent)

        // The match sequence is lazy, so take(maxHours) stops the regex scan after maxHours items
        // instead of parsing the whole list.
        // Each <li> is one day of the 7-day page: <h1> day, <p class="wea">, <p class="tem">, <p class="win">.
        return items.mapNotNull { li ->
            ResultMapper(this, 0)(li.groupValues[1]) as WeatherDay?
        }.take(maxHours).toList()
    }


  // ---- templates, bilibili movie results ----

    /** Fill {param} placeholders somewhere in a template string; {direct}, {host} and {proxy} are left as they are */
    private fun fillTemplate(template: String, data: JsonObject): String {
        // Same name characters as the placeholder cleanup in execute and handleRequest.
        val pattern = Regex("\\{([A-Za-z0-9_.\\-]+)\\}")
        var result = template
        
        // Matches come from the original template. The first replace of a name fills every copy,
        // so later matches of that name find nothing left to replace.
        for (match in pattern.findAll(template)) {
            val key = match.groupValues[1]
            if (key != "direct" && key != "host" && key != "proxy") {
                // A null skillId means the music query cleanup never runs for body values.
                val value = resolveParam(key, null, data)
                // body 是模板里的 JSON 文本：把参数值按 JSON 字符串转义后再填入
                val escaped = value.replace("\\", "\\\\").replace("\"", "\\\"")
                result = result.replace("{$key}", escaped)
            }
        }
        return result
    }

    /** Fill {param} placeholders in every value of the map */
    private fun fillTemplateMap(map: Map<String, String>, data: JsonObject): Map<String, String> {
        // An empty map is returned unchanged, with no parameter lookups.
        if (map.isEmpty()) return map
        return map.mapValues { (_, value) ->
            val pattern = Regex("\\{([^}]+)\\}")
            var filledValue = value
            for (match in pattern.findAll(value)) {
                val key = match.groupValues[1]
                // Replacing by match.value fills every copy of the same placeholder in one step.
                filledValue = filledValue.replace(match.value, resolveParam(key, null, data))
            }
            filledValue
        }
    }

    /** Fill {param} placeholders with URL-encoded values; {direct}, {host} and {proxy} are left as they are */
    private fun fillUrlTemplate(template: String, options: JsonObject, data: JsonObject): String {
        // The rule's "clean" value is passed as resolveParam's skillId, so "music" turns on
        // cleanup of a {query} value.
        val clean = options["clean"]?.jsonPrimitive?.contentOrNull
        // Any brace text counts, including names with spaces, unlike fillTemplate.
        val pattern = Regex("(\\{[^}]+})")
        return pattern.replace(template) { match ->
            val key = match.value.substring(1, match.value.length - 1)
            if (key != "direct" && key != "host" && key != "proxy") {
                val value = resolveParam(key, clean, data)
                // Form encoding: "a b&c" becomes "a+b%26c".
                URLEncoder.encode(value, "UTF-8")
            } else {
                // The three prefix markers are kept for resolveUrl.
                match.value
            }
        }
    }

    /** Parse raw JSON response into {type:"video", results:[...]} */
    suspend fun parseSearchResults(response: String, headers: Map<String, String>): String {
        // Returned for anything unusable, so a failure here is an empty list, not ok:false.
        val emptyVideo = """{"type":"video","results":[]}"""
        try {
            val root = json.parseToJsonElement(response).jsonObject
            // Only data.result is read; without it the empty list is returned.
            val data = root["data"] ?: return emptyVideo
            val results = data.jsonObject["result"]?.jsonArray ?: return emptyVideo
            
            val items = mutableListOf<JsonObject>()
            // Only the first three seasons are examined, and a season is skipped if any later step
            // fails.
            for (season in results.take(3)) {
                val obj = runCatching { season.jsonObject }.getOrNull() ?: continue
                // season_id is required because it keys the detail request.
                val seasonId = obj["season_id"]?.jsonPrimitive?.contentOrNull ?: continue
                
                val rawTitle = obj["title"]?.jsonPrimitive?.contentOrNull ?: ""
                // Titles are cleaned of markup and capped at 120 characters; blank ones skip the
                // season.
                val title = cleanHtml(rawTitle).take(120)
                if (title.isBlank()) continue
                
                var coverUrl = obj["cover"]?.jsonPrimitive?.contentOrNull ?: ""
                // Protocol-relative cover links get an https scheme.
                if (coverUrl.startsWith("//", false)) coverUrl = "https:$coverUrl"
                
                val rawDesc = obj["desc"]?.jsonPrimitive?.contentOrNull ?: ""
                // Descriptions are capped at 260 characters after cleaning.
                val desc = cleanHtml(rawDesc).take(260)
                
                val detailJson = runCatching {
                    // withTimeoutOrNull gives null after 8 s, which skips the season.
                    withTimeoutOrNull(8000L) {
                        seasonRequest(this@HttpTool, seasonId, headers)
                    }
                }.getOrNull() ?: continue
                
                // The detail must carry a "result" object.
                val detailObj = runCatching {
                    json.parseToJsonElement(detailJson).jsonObject["result"]?.jsonObject
                }.getOrNull() ?: continue
                
                val eps = mutableListOf<JsonObject>()
                // Main episodes are collected first, then the episodes of each section, so a main
                // episode is preferred.
                detailObj["episodes"]?.jsonArray?.forEach { ep -> runCatching { eps.add(ep.jsonObject) } }
                detailObj["section"]?.jsonArray?.forEach { sec ->
                    sec.jsonObject["episodes"]?.jsonArray?.forEach { ep -> runCatching { eps.add(ep.jsonObject) } }
                }
                
                // Picks the first episode with bvid, cid, and either ep_id or id.
                val ep = eps.firstOrNull { ep2 -> 
                    ep2["bvid"] != null && ep2["cid"] != null && (ep2["ep_id"] != null || ep2["id"] != null)
                } ?: continue
                
                // ep_id is preferred over id.
                val epId = (ep["ep_id"] ?: ep["id"])?.jsonPrimitive?.contentOrNull ?: continue
                // One more request of up to 8 s per season, so three seasons can cost several such
                // waits in turn.
                val downloadUrl = getDownloadUrl(epId, headers)
                if (downloadUrl.isBlank()) continue
                
                // Only the main episode list counts; when just sections supplied episodes, the
                // text gets the trailer prefix.
                val hasEp = detailObj["episodes"]?.jsonArray?.isNotEmpty() == true
                items.add(buildJsonObject {
                    put("title", title)
                    put("text", if (hasEp) desc else "电影频道预告片 · $desc")
                    put("url", downloadUrl)
                    put("thumb", coverUrl)
                    put("embed", "")
                })
                
                if (items.size >= 3) break
            }
            
            return buildJsonObject {
                put("type", "video")
                putJsonArray("results") { items.forEach { add(it) } }
            }.toString()
        } catch (e: Throwable) {
            return emptyVideo
        }
    }


  // ---- video search, weather query ----


    // ══════════════════════════════════════════════════════════════════════
    // Bilibili 视频搜索
    // ══════════════════════════════════════════════════════════════════════

    suspend fun searchVideos(keyword: String, headers: Map<String, String>): String {
        // keyword holds the search response body handed over by handleRequest, not a search word.
        return try {
            // Parse failures are caught at the end and give an empty video list.
            val root = json.parseToJsonElement(keyword)
            // A missing data.result gives ok:false, which lets execute try the fallback.
            val result = root.jsonObject["data"]?.jsonObject?.get("result")?.jsonArray
                ?: return """{"ok":false,"error":"视频源不可达"}"""

            // Only the first three entries, most played first, are used.
            val sorted = result.sortedWith(compareByDescending { it.jsonObject["play"]?.jsonPrimitive?.longOrNull ?: 0L })
            // Entries without a play count sort as 0.
            val selected = sorted.take(3)

            val cards = buildList {
                for (video in selected) {
                    val vObj = video.jsonObject
                    // bvid is required to fetch the play URL.
                    val bvid = vObj["bvid"]?.jsonPrimitive?.contentOrNull ?: continue
                    val rawTitle = vObj["title"]?.jsonPrimitive?.contentOrNull ?: ""
                    // Only tags are removed here; entities in the title are left encoded.
                    val cleanTitle = rawTitle.replace(Regex("<[^>]+>"), "")
                    var pic = vObj["pic"]?.jsonPrimitive?.contentOrNull ?: ""
                    // Protocol-relative picture links get an https scheme.
                    if (pic.startsWith("//")) pic = "https:$pic"

                    // Up to two 8 s requests per card, made one after another.
                    val playUrl = getSongUrl(bvid, headers)
                    // Cards with no play URL are dropped, so fewer than three results, or none,
                    // can come back.
                    if (playUrl.isNotBlank()) {
                        add(buildJsonObject {
                            put("title", cleanTitle)
                            put("url", playUrl)
                            put("thumb", pic)
                            put("embed", "")
                        })
                    }
                }
            }
            buildJsonObject {
                put("type", "video")
                putJsonArray("results") { cards.forEach { add(it) } }
            }.toString()
        } catch (e: Throwable) { """{"type":"video","results":[]}""" }
    }

    // ══════════════════════════════════════════════════════════════════════
    // 天气查询
    // ══════════════════════════════════════════════════════════════════════

    suspend fun queryWeather(params: String, city: String, maxHours: Int): String {
        // 从参数中提取 9 位地区编号
        val locId = try {
            // Takes the first nine digits followed by "~": "123456789~x" gives "123456789".
            val pattern = java.util.regex.Pattern.compile("""(\d{9})~""")
            val m = pattern.matcher(params)
            if (m.find()) m.group(1) else null
        } catch (e: Throwable) { null }

        // With an id, the page sources are tried first; without one, only the direct sources below
        // are used.
        if (!locId.isNullOrBlank()) {
            // The id is passed where the page functions take their url argument.
            val current = getCurrentWeather(locId)
            val forecast = getHourlyForecast(locId, maxHours)

            // A non-empty forecast is enough; the current line is added only when that request
            // also succeeded.
            if (forecast.isNotEmpty()) {
                val lines = buildList {
                    if (current != null) {
                        // The triple is read as second = weather, first = temperature, third =
                        // humidity.
                        add("${city}当前${current.second}，气温${current.first}℃，湿度${current.third}%")
                    }
                    add("未来${forecast.size}天：")
                    for (day in forecast) {
                        // A missing high shows "--"; a missing low turns the pair into the single
                        // current-value form.
                        val high = day.high.ifBlank { "--" }
                        val temp = if (day.low.isBlank()) "当前${high}℃" else "$high/${day.low}℃"
                        // Wind is appended only when the entry has it.
                        val windSuffix = day.wind.takeIf { it.isNotBlank() }?.let { "，$it" } ?: ""
                        add("${day.label} ${day.weather} $temp${windSuffix}")
                    }
                }
                return buildJsonObject {
                    put("ok", true)
                    // The joined lines are trimmed before they are wrapped.
                    put("result", lines.joinToString("\n").trim().toString())
                }.toString()
            }

            // When the page forecast is empty but current weather came back, the coordinate
            // forecast is tried before falling back to current weather alone.
            if (current != null) {
                val wttr = getDailyForecast(city, maxHours)
                // maxHours is passed as the day count of the coordinate forecast.
                if (wttr != null) return buildJsonObject { put("ok", true); put("result", wttr) }.toString()
                return buildJsonObject {
                    put("ok", true)
                    put("result", "${city}当前${current.second}，气温${current.first}℃，湿度${current.third}%（未获取到未来7天预报）")
                }.toString()
            }
        }

        // 回退到直连数据源
        val daily = getDailyForecast(city, maxHours)
        // The coordinate forecast is tried first whenever the page route gave nothing.
        if (daily != null) return buildJsonObject { put("ok", true); put("result", daily) }.toString()

        // Last source, tried only when both routes above gave nothing.
        var wttr: String? = null
        // wttr.in's JSON, capped at 8000 ms. A timeout or exception leaves wttr null, the parse
        // of "" then fails, and root becomes null.
        try { wttr = withTimeoutOrNull(8000) { WeatherRequestContinuation(this@HttpTool, city).fetchWeather() } } catch (e: Throwable) { wttr = null }
        val root = try { json.parseToJsonElement(wttr ?: "").jsonObject } catch (e: Throwable) { null }
        // Only the first current_condition entry is used.
        val current = root?.get("current_condition")?.jsonArray?.firstOrNull()?.jsonObject
        if (current != null) {
            val temp = current["temp_C"]?.jsonPrimitive?.contentOrNull ?: ""
            // The description is the value of the first weatherDesc entry, or "".
            val weatherDesc = current["weatherDesc"]?.jsonArray?.firstOrNull()?.jsonObject
                ?.get("value")?.jsonPrimitive?.contentOrNull ?: ""
            val humidity = current["humidity"]?.jsonPrimitive?.contentOrNull ?: ""
            // trim has no effect here, because the text starts with the city name and ends with
            // fixed text.
            val summary = "${city}当前${weatherDesc}，气温${temp}℃，湿度${humidity}%（未获取到未来7天预报）".trim()
            return buildJsonObject { put("ok", true); put("result", summary.toString()) }.toString()
        }

        // Reached when every source failed; ok:false also lets execute try the fallback.
        return """{"ok":false,"error":"天气查询失败(直连数据源不可达)"}"""
    }

  // ---- music results, param and url resolution ----


    private suspend fun buildSearchResult(
        searchBody: String,
        headers: Map<String, String>
    ): String {
        // Parse or shape errors give an empty music list, not ok:false.
        return try {
            val root = json.parseToJsonElement(searchBody).jsonObject
            // A missing result.songs is treated as no songs.
            val songs = root["result"]?.jsonObject?.get("songs")?.jsonArray ?: emptyList()
            // 过滤 duration < 150000ms（2.5 分钟）的歌曲
            val filtered = songs
                .filter { (it.jsonObject["duration"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L) >= 150_000L }
                .take(12)
            // No song passing the duration filter is an empty result, not a failure, so no
            // fallback follows.
            if (filtered.isEmpty()) {
                return """{"type":"music","results":[]}"""
            }
            // At most 12 ids, sent in one batch request.
            val ids = filtered.mapNotNull { it.jsonObject["id"]?.jsonPrimitive?.contentOrNull }
            // Up to 12 songs are asked for, so songs without links can still leave enough results.
            val urlMap = getSongUrls(ids, headers)
            // No links at all gives ok:false, which lets execute retry the fallback URL.
            if (urlMap.isEmpty()) {
                return """{"ok":false,"error":"音乐源不可达或无可用直链"}"""
            }

            // Songs keep their search order; those without a link are dropped and the first five
            // with links are kept.
            val finalList = filtered.mapNotNull { s ->
                val obj = s.jsonObject
                val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val rawUrl = urlMap[id] ?: ""
                if (rawUrl.isBlank()) return@mapNotNull null
                buildJsonObject {
                    put("title", obj["name"]?.jsonPrimitive?.contentOrNull ?: "")
                    // Artist names are joined with "/"; entries without a name are skipped.
                    put("artist", obj["artists"]?.jsonArray
                        ?.mapNotNull { it.jsonObject["name"]?.jsonPrimitive?.contentOrNull }
                        ?.joinToString("/") ?: "")
                    put("album", obj["album"]?.jsonObject?.get("name")?.jsonPrimitive?.contentOrNull ?: "")
                    // getSongUrls already made the link https, so this second pass leaves it
                    // unchanged.
                    put("url", toUrl(rawUrl))
                    put("cover", obj["album"]?.jsonObject?.get("picUrl")?.jsonPrimitive?.contentOrNull ?: "")
                    // Non-numeric or missing durations become 0.
                    put("duration", obj["duration"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L)
                }
            }.take(5)
            buildJsonObject {
                put("type", "music")
                putJsonArray("results") { finalList.forEach { add(it) } }
            }.toString()
        } catch (_: Throwable) {
            """{"type":"music","results":[]}"""
        }
    }

    /**
     * True only when the body is a JSON object whose ok is false, either as the boolean or as the
     * string "false".
     */
    private fun isResultFailed(body: String): Boolean {
        return try {
            val root = json.parseToJsonElement(body).jsonObject
            // Plain text, arrays and objects without ok count as success, since a parse failure or
            // missing key gives false.
            root["ok"]?.jsonPrimitive?.contentOrNull == "false"
        } catch (_: Throwable) { false }
    }

    /**
     * Looks up a placeholder value. Names starting with "config." read the stored values
     * ("config.token" reads key "token"). Other names take the call argument first, then the
     * default of the params entry with that key, then "".
     */
    private fun resolveParam(ph: String, skillId: String?, args: JsonObject): String {
        val v = when {
            ph.startsWith("config.") -> getStorageValueFunc()[ph.substringAfter("config.")] ?: ""
            else -> args[ph]?.jsonPrimitive?.contentOrNull
                ?: config["params"]?.jsonArray?.find { it.jsonObject["key"]?.jsonPrimitive?.contentOrNull == ph }
                    ?.jsonObject?.get("default")?.jsonPrimitive?.contentOrNull ?: ""
        }
        // Only the music skill's query value is cleaned; every other value returns unchanged.
        if (skillId == "music" && ph == "query") {
            var q = v.trim()
            if (q.isNotEmpty()) {
                // 书名号/引号里的内容直接作为歌名
                val bracketed = Regex("[「“\"'『]([^」”\"'』]{1,40})[」”\"'』]").find(q)
                if (bracketed != null) {
                    q = bracketed.groupValues[1].trim()
                } else {
                    // 否则使用强力前缀剥离
                    val noiseRegex = Pattern.compile("^(?:再来一首|搜索一下|播放一下|搜一下|搜歌曲|搜一搜|找一找|查一下|放一下|找一下|搜索|播放|搜歌|听歌|点歌|放一首|来一首|唱一首|找一首|给我放|给我搜|一首歌|一首|麻烦|帮我|给我|替我|我想|我要|想听|要听|请|放个|来首|唱个|查查|搜搜|找找)+")
                    var cleaned = q
                    // Repeats until nothing changes, because trimming can expose another leading
                    // word.
                    while (true) {
                        val next = noiseRegex.matcher(cleaned).replaceAll("").trim()
                        if (next == cleaned) break
                        // The loop also ends once the text is empty.
                        if (next.length <= 0) {
                            cleaned = next
                            break
                        }
                        cleaned = next
                    }
                    // Only text of six or more characters loses one more leading single-character
                    // verb.
                    if (cleaned.length >= 6) {
                        val startWord = Pattern.compile("^(?:放|搜|听|找|点|唱|播|来)").matcher(cleaned).replaceAll("").trim()
                        cleaned = startWord
                    }
                    // One trailing word for "song" or "music" is removed.
                    var trimmed = Pattern.compile("(?:这首歌|那首歌|歌曲|音乐|一首歌|一首)$").matcher(cleaned).replaceAll("").trim()
                    cleaned = trimmed
                    // Trailing punctuation and spaces, ASCII or full-width, are removed.
                    val strippedPunct = Pattern.compile("[，。！？、,.!?\\s]+$").matcher(cleaned).replaceAll("").trim()
                    cleaned = strippedPunct
                    // If cleaning left nothing, or only a bare command word, the trimmed original
                    // query is used instead.
                    if (cleaned.isBlank()) {
                        q = q.trim()
                    } else if (Pattern.compile("^(?:搜索|播放|听歌|点歌|搜歌|音乐|歌)$").matcher(cleaned).matches()) {
                        q = q.trim()
                    } else {
                        q = cleaned
                    }
                }
            }
            // The cleaned query is returned as text; fillUrlTemplate encodes it.
            return q
        }
        return v
    }

    // Media links the sources give as http:// or protocol-relative //host are loaded over https.
    private fun toUrl(url: String): String = when {
        url.startsWith("//") -> "https:$url"
        url.startsWith("http://") -> "https://" + url.removePrefix("http://")
        else -> url
    }

    // The host's address without a trailing slash; a host that can't be read gives the placeholder.
    private fun hostBase(): String = try { getHostUrl().trimEnd('/') } catch (_: Throwable) { "https://host.example" }

    // {proxy}：经主机的插件 HTTP 代理转发；{host}：替换为主机地址；{direct}：去掉前缀直连
    private fun resolveUrl(rawUrl: String): String {
        // Prefixes count only at the start of the string, and {proxy} is checked first.
        val isDirect = rawUrl.startsWith("{direct}")
        return if (rawUrl.startsWith("{proxy}")) {
            val baseUrl = hostBase()
            // The rest of the string, including its own query, becomes one encoded url parameter,
            // so its "?" and "&" don't split the proxy's query.
            val target = rawUrl.substringAfter("{proxy}")
            "$baseUrl/api/plugin/http?url=${URLEncoder.encode(target, "UTF-8")}"
        } else if (rawUrl.startsWith("{host}")) {
            val baseUrl = hostBase()
            // replace fills every {host}, not only the leading one.
            rawUrl.replace("{host}", baseUrl)
        } else if (isDirect) {
            // {direct} only marks the URL; it is removed and the rest is used as it stands.
            rawUrl.substringAfter("{direct}")
        } else rawUrl
    }


  // ---- handleRequest ----

  suspend fun handleRequest(
    path: String,
    url: String,
    headers: Map<String, String>,
    body: String?,
    toolArgs: JsonObject,
    sourceType: String?,
    queryParams: JsonObject?,
    previewFormat: String?,
    rawResponse: Boolean,
    authorizeDownload: Boolean,
    waitTimeoutMs: Long,
  ): String? {
    // As execute passes them, path holds the request address and url the HTTP method;
    // authorizeDownload switches getPlayUrl's timeout on.
    var effectiveHeaders = headers
    var effectiveUrl = url
    var effectiveBody = body
    // Only requests to the host's plugin proxy, as built from {proxy} or a {host} prefix, get the
    // platform token.
    if (path.startsWith(hostBase() + "/api/plugin/http")) {
      val token = mapper()
      if (!token.isNullOrBlank()) {
        // A blank token adds no header; otherwise "+" replaces any configured Authorization
        // header.
        effectiveHeaders = effectiveHeaders + mapOf("Authorization" to "Bearer $token")
      }
    }

    // A failed or timed-out request returns null, which execute treats as a reason to retry.
    val raw = getPlayUrl(path, effectiveUrl, effectiveHeaders, effectiveBody, authorizeDownload, waitTimeoutMs) ?: return null
    // With no format, the body is returned raw or, when an extract map is set, reduced to a filled
    // template.
    if (sourceType.isNullOrBlank()) {
      // Passthrough returns the body unchanged even when an extract map is set.
      if (rawResponse) return raw
      if (queryParams.isNullOrEmpty()) {
        return raw
      }
      // Pull each configured path out of the response and fill the template with the values.
      val root = runCatching { json.parseToJsonElement(raw) }.getOrNull()
        ?: return """{"ok":false,"error":"响应解析失败"}"""
      // Keeps the extract map's order, which also orders the default template.
      val values = LinkedHashMap<String, String>()
      for ((key, pathValue) in queryParams) {
        // Path values that are JSON null are skipped, leaving their placeholders empty.
        val valuePath = pathValue.jsonPrimitive.contentOrNull ?: continue
        // Strings and numbers give their text, objects and arrays their JSON text, and a missing
        // path gives "".
        values[key] = when (val found = at(root, valuePath)) {
          is JsonPrimitive -> found.contentOrNull ?: ""
          is JsonArray -> found.toString()
          is JsonObject -> found.toString()
          else -> ""
        }
      }
      // For extract {"t":"data.title","n":"data.n"} over {"data":{"title":"Hi","n":3}} with no
      // template, the template is "{t} {n}" and the result "Hi 3".
      var template = previewFormat ?: values.entries.joinToString(" ") { "{${it.key}}" }
      for ((key, value) in values) {
        template = template.replace("{$key}", value)
      }
      // Drop placeholders that had no value.
      val cleaned = Regex("""\{[A-Za-z0-9_.\-]+\}""").replace(template, "")
      return buildJsonObject {
        put("ok", true)
        put("result", cleaned.trim())
      }.toString()
    }

    // The format picks a parser; an unknown format returns the body unchanged.
    val formatted = when (sourceType) {
      "netease_music" -> buildSearchResult(raw, headers)
      "bilibili_video" -> searchVideos(raw, headers)
      "bilibili_movie" -> parseSearchResults(raw, headers)
      "qqmusic" -> {
        // songs[]/singerName/songMid/songH5Url
        val silent = "{\"type\":\"music\",\"results\":[]}"
        runCatching {
          val root = json.parseToJsonElement(raw).jsonObject
          // The first of songs, songlist and trackList that is present is used.
          val arr = root["songs"]?.jsonArray ?: root["songlist"]?.jsonArray ?: root["trackList"]?.jsonArray ?: return@runCatching silent
          if (arr.isEmpty()) return@runCatching silent
          // At most ten entries; entries that aren't objects or have no songName are dropped.
          val results = arr.take(10).mapNotNull { it0 ->
            val o = runCatching { it0.jsonObject }.getOrNull() ?: return@mapNotNull null
            val name = o["songName"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val singer = o["singerName"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val mid = o["songMid"]?.jsonPrimitive?.contentOrNull.orEmpty()
            // The link is the H5 URL if given, else one built from songMid, else "".
            val link = o["songH5Url"]?.jsonPrimitive?.contentOrNull
                ?: if (mid.isNotBlank()) "https://i2.y.qq.com/a/song/$mid" else ""
            buildJsonObject {
              put("title", name)
              put("artist", singer)
              put("url", link)
              put("source", "qqmusic")
            }
          }
          buildJsonObject {
            put("type", "music")
            put("results", JsonArray(results))
          }.toString()
        }.getOrElse { silent }
      }
      "china_weather" -> {
        // A missing city uses the default label.
        val city = toolArgs["city"]?.jsonPrimitive?.contentOrNull ?: "本地"
        // Days are limited to 1..7: "12" gives 7, "0" gives 1, and a missing or non-numeric value
        // gives 7.
        val days = toolArgs["days"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()?.coerceIn(1, 7) ?: 7
        queryWeather(raw, city, days)
      }
      "hotspot" -> run {
        val silentHot = """{"ok":false,"error":"热点数据源不可达"}"""
        // A body that is not a JSON object gives the unreachable error.
        val root = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull()
          ?: return@run silentHot
        // The list is read from the first of list, data and result that is present.
        val list = root["list"] ?: root["data"] ?: root["result"]
        val arr = list?.jsonArray
        if (arr.isNullOrEmpty()) return@run """{"ok":false,"error":"热点数据源为空"}"""
        val items = arr.mapNotNull { el ->
          val o = runCatching { el.jsonObject }.getOrNull() ?: return@mapNotNull null
          // The title comes from the first of four keys; entries without any of them are dropped.
          val title = (o["hotword"] ?: o["word"] ?: o["title"] ?: o["name"])
            ?.jsonPrimitive?.contentOrNull
            ?: return@mapNotNull null
          val heat = (o["hotwordnum"] ?: o["hot_value"] ?: o["hotValue"] ?: o["heat"])
            ?.jsonPrimitive?.contentOrNull.orEmpty()
          val tag = (o["hottag"] ?: o["label"] ?: o["sentence_tag"] ?: o["tag"])
            ?.jsonPrimitive?.contentOrNull.orEmpty()
          val url = (o["url"] ?: o["link"] ?: o["share_url"])?.jsonPrimitive?.contentOrNull.orEmpty()
          // A rank that is missing or not an integer becomes 0.
          val rank = (o["position"] ?: o["rank"] ?: o["index"])?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
          buildJsonObject {
            put("title", title)
            put("tag", tag)
            put("heat", heat)
            put("url", url)
            put("rank", rank)
          }
        }
        // Entries existed but none had a title.
        if (items.isEmpty()) return@run """{"ok":false,"error":"热点数据源解析失败"}"""
        buildJsonObject {
          put("type", "hotspot")
          put("platform", "direct")
          put("results", JsonArray(items))
        }.toString()
      }
      "bing_rss" -> {
        val query = toolArgs["query"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val silentResp = """{"type":"web","results":[],"error":"搜索源解析失败"}"""
        runCatching {
          val rssItemPattern = Regex("""<item>([\s\S]*?)</item>""")
          // Each RSS <item> body is handled on its own.
          val blocks = rssItemPattern.findAll(raw).map { match -> match.groupValues[1] }.toList()
          if (blocks.isEmpty()) return@runCatching """{"type":"web","results":[],"error":"搜索源返回为空"}"""
          val items = blocks.map { block ->
            val title = cleanHtml(extractTagContent(block, "title")).take(120)
            val desc = cleanHtml(extractTagContent(block, "description")).take(300)
            val link = cleanHtml(extractTagContent(block, "link"))
            val pubDate = cleanHtml(extractTagContent(block, "pubDate"))
            Triple(title, desc, link) to pubDate
          }.filter { it.first.first.isNotBlank() }.map { (payload, pubDate) ->
            val (title, desc, link) = payload
            buildJsonObject {
              put("title", title)
              put("text", desc)
              put("url", link)
              put("date", pubDate)
            }
          }
          if (items.isEmpty()) return@runCatching silentResp
          // The query is split on whitespace, ASCII and full-width commas and enumeration commas,
          // dropping empty and repeated terms.
          val parts = query.split(Regex("[\\s,，、]+")).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
          val scored = items.map { item ->
            val hay = (item["title"]?.jsonPrimitive?.contentOrNull.orEmpty() + " " + item["text"]?.jsonPrimitive?.contentOrNull.orEmpty())
            // Counts how many distinct terms appear in the title or text, ignoring case.
            val count = parts.count { hay.contains(it, ignoreCase = true) }
            item to count
          }
          val filtered = scored.filter { it.second > 0 }
          // Only when at least two items match a term are non-matching items dropped; otherwise
          // every item is kept, with an empty query giving all zeros.
          val use = if (filtered.size >= 2) filtered else scored
          // The sort is stable, so ties keep feed order; the first eight are kept.
          val sorted = use.sortedByDescending { it.second }.map { it.first }.take(8)
          buildJsonObject {
            put("type", "web")
            if (sorted.isEmpty()) {
              put("error", "未检索到可判断的来源")
            }
            put("results", JsonArray(sorted))
          }.toString()
        }.getOrElse { silentResp }
      }
      else -> raw
    } ?: return null

    // A formatted result with ok:false becomes null, so execute tries the fallback.
    return formatted.takeUnless(::isResultFailed)
  }

}
