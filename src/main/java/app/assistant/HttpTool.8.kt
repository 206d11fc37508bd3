package app.assistant

import app.environment.AssistantEnvironment
import api.LlmClient2
import app.command.CommandRouter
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
import kotlinx.serialization.json.put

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
  // Each dotted name or bracketed index becomes one segment, so "data.items[0].name" gives
  // ["data", "items", "0", "name"].
  val segs = Regex("""([^.\[]+)|\[(\d+)\]""").findAll(path).map { m ->
    m.groupValues[1].ifBlank { m.groupValues[2] }
  }.toList()
  var cur: JsonElement? = el
  for (seg in segs) {
    // A segment that parses as an integer is looked up only as an array index, never as an object
    // key.
    val idx = seg.toIntOrNull()
    cur = if (idx != null) (cur as? JsonArray)?.getOrNull(idx) else (cur as? JsonObject)?.get(seg)
    // Stops at the first step that does not resolve, so a partly matching path yields null rather
    // than an intermediate node.
    if (cur == null) break
  }
  return cur
}

class HttpTool(
  val capability: CommandRouter,
  val environment: AssistantEnvironment,
  val baseUrl: String,
  val config: JsonObject,
  val mapper: suspend () -> String,
  val callback: (Any?) -> Any?,
  val httpClient: LlmClient2,
  val items: List<Any?>,
) : BridgeClient {

  /**
   * Unknown keys are ignored, and null properties are left out when encoding.
   */
  val json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
  }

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
    var effectiveHeaders = headers
    var effectiveUrl = url
    var effectiveBody = body
    // The bearer token is added only for plugin paths; a blank token leaves the headers unchanged.
    if (path.contains("/api/plugin/http")) {
      val token = mapper()
      if (!token.isNullOrBlank()) {
        effectiveHeaders = effectiveHeaders + mapOf("Authorization" to "Bearer $token")
      }
    }

    // A failed fetch ends the call with null before any reshaping.
    val raw = getPlayUrl(path, effectiveUrl, effectiveHeaders, effectiveBody, authorizeDownload, waitTimeoutMs) ?: return null
    if (sourceType.isNullOrBlank()) {
      // The body is returned untouched when rawResponse is set or no query paths are given.
      if (rawResponse) return raw
      if (queryParams.isNullOrEmpty()) {
        return raw
      }
      // Pull each configured path out of the response and fill the template with the values.
      val root = runCatching { json.parseToJsonElement(raw) }.getOrNull()
        ?: return """{"ok":false,"error":"响应解析失败"}"""
      val values = LinkedHashMap<String, String>()
      for ((key, pathValue) in queryParams) {
        // A path given as JSON null is skipped, so its placeholder is later removed.
        val valuePath = pathValue.jsonPrimitive.contentOrNull ?: continue
        // A path that resolves to nothing fills its placeholder with an empty string.
        values[key] = when (val found = at(root, valuePath)) {
          is JsonPrimitive -> found.contentOrNull ?: ""
          is JsonArray -> found.toString()
          is JsonObject -> found.toString()
          else -> ""
        }
      }
      // Without a format, keys title and url give the template "{title} {url}".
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

    // Formatters get the caller's headers, without the added Authorization. Unknown source types
    // pass the body through.
    val formatted = when (sourceType) {
      "netease_music" -> buildSearchResult(raw, headers)
      "bilibili_video" -> searchVideos(raw, headers)
      "bilibili_movie" -> parseSearchResults(raw, headers)
      "qqmusic" -> {
        // songs[]/singerName/songMid/songH5Url
        val silent = "{\"type\":\"music\",\"results\":[]}"
        runCatching {
          val root = json.parseToJsonElement(raw).jsonObject
          // The first of the three array keys present is used. A non-array value throws and falls
          // back to the empty result.
          val arr = root["songs"]?.jsonArray ?: root["songlist"]?.jsonArray ?: root["trackList"]?.jsonArray ?: return@runCatching silent
          if (arr.isEmpty()) return@runCatching silent
          // Only the first ten entries are read, and entries without songName are dropped.
          val results = arr.take(10).mapNotNull { it0 ->
            val o = runCatching { it0.jsonObject }.getOrNull() ?: return@mapNotNull null
            val name = o["songName"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val singer = o["singerName"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val mid = o["songMid"]?.jsonPrimitive?.contentOrNull.orEmpty()
            // Without an H5 link and without a mid, url is an empty string.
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
        val city = toolArgs["city"]?.jsonPrimitive?.contentOrNull ?: "本地"
        // Days default to 7 and are clamped, so "12" becomes 7 and "0" becomes 1.
        val days = toolArgs["days"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()?.coerceIn(1, 7) ?: 7
        queryWeather(raw, city, days)
      }
      "hotspot" -> run {
        val silentHot = """{"ok":false,"error":"热点数据源不可达"}"""
        val root = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull()
          ?: return@run silentHot
        val list = root["list"] ?: root["data"] ?: root["result"]
        val arr = list?.jsonArray
        if (arr.isNullOrEmpty()) return@run """{"ok":false,"error":"热点数据源为空"}"""
        val items = arr.mapNotNull { el ->
          val o = runCatching { el.jsonObject }.getOrNull() ?: return@mapNotNull null
          val title = (o["hotword"] ?: o["word"] ?: o["title"] ?: o["name"])
            ?.jsonPrimitive?.contentOrNull
            ?: return@mapNotNull null
          val heat = (o["hotwordnum"] ?: o["hot_value"] ?: o["hotValue"] ?: o["heat"])
            ?.jsonPrimitive?.contentOrNull.orEmpty()
          val tag = (o["hottag"] ?: o["label"] ?: o["sentence_tag"] ?: o["tag"])
            ?.jsonPrimitive?.contentOrNull.orEmpty()
          val url = (o["url"] ?: o["link"] ?: o["share_url"])?.jsonPrimitive?.contentOrNull.orEmpty()
          // A missing or non-numeric rank becomes 0.
          val rank = (o["position"] ?: o["rank"] ?: o["index"])?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
          buildJsonObject {
            put("title", title)
            put("tag", tag)
            put("heat", heat)
            put("url", url)
            put("rank", rank)
          }
        }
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
          val blocks = rssItemPattern.findAll(raw).map { match -> match.groupValues[1] }.toList()
          // An empty feed and a feed whose titles are all blank report different errors.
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
          // The query is split on whitespace, ASCII commas, full-width commas and enumeration
          // commas, and repeated words count once.
          val parts = query.split(Regex("[\\s,，、]+")).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
          val scored = items.map { item ->
            val hay = (item["title"]?.jsonPrimitive?.contentOrNull.orEmpty() + " " + item["text"]?.jsonPrimitive?.contentOrNull.orEmpty())
            val count = parts.count { hay.contains(it, ignoreCase = true) }
            item to count
          }
          val filtered = scored.filter { it.second > 0 }
          // Keyword filtering applies only when at least two items match; otherwise every item is
          // ranked.
          val use = if (filtered.size >= 2) filtered else scored
          // The sort is stable, so items with equal scores keep feed order before the cut to
          // eight.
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

    // Formatted output that isResultFailed rejects becomes null; the early raw and template
    // returns skip this check.
    return formatted.takeUnless(::isResultFailed)
  }

}
