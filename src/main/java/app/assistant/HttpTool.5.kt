package app.assistant

import java.net.URLEncoder
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class HttpTool(
    private val config: JsonObject,
    private val callback: Function1<OnlineContent, *>,
    private val logger: Callback,
    private val entries: List<HttpRequestEntry>
) : BridgeClient {

    val json: Json = PlayerCore.json

    /** Fill {param} placeholders somewhere in a template string; {direct}, {host} and {proxy} are left as they are */
    private fun fillTemplate(template: String, data: JsonObject): String {
        // Keys outside letters, digits, underscore, dot and hyphen don't match and stay in the
        // text unfilled.
        val pattern = Regex("\\{([A-Za-z0-9_.\\-]+)\\}")
        var result = template
        
        for (match in pattern.findAll(template)) {
            val key = match.groupValues[1]
            if (key != "direct" && key != "host" && key != "proxy") {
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
        if (map.isEmpty()) return map
        return map.mapValues { (_, value) ->
            val pattern = Regex("\\{([^}]+)\\}")
            var filledValue = value
            for (match in pattern.findAll(value)) {
                val key = match.groupValues[1]
                filledValue = filledValue.replace(match.value, resolveParam(key, null, data))
            }
            filledValue
        }
    }

    /** Fill {param} placeholders with URL-encoded values; {direct}, {host} and {proxy} are left as they are */
    private fun fillUrlTemplate(template: String, options: JsonObject, data: JsonObject): String {
        val clean = options["clean"]?.jsonPrimitive?.contentOrNull
        val pattern = Regex("(\\{[^}]+})")
        // This is a single pass over the template, so substituted values are never scanned for
        // further placeholders.
        return pattern.replace(template) { match ->
            val key = match.value.substring(1, match.value.length - 1)
            if (key != "direct" && key != "host" && key != "proxy") {
                val value = resolveParam(key, clean, data)
                URLEncoder.encode(value, "UTF-8")
            } else {
                match.value
            }
        }
    }

    /** Parse raw JSON response into {type:"video", results:[...]} */
    suspend fun parseSearchResults(response: String, headers: Map<String, String>): String {
        val emptyVideo = """{"type":"video","results":[]}"""
        try {
            val root = json.parseToJsonElement(response).jsonObject
            val data = root["data"] ?: return emptyVideo
            val results = data.jsonObject["result"]?.jsonArray ?: return emptyVideo
            
            val items = mutableListOf<JsonObject>()
            // Only the first three hits are tried, and a skipped hit is not replaced by a later
            // one, so fewer than three items can be returned.
            for (season in results.take(3)) {
                val obj = runCatching { season.jsonObject }.getOrNull() ?: continue
                val seasonId = obj["season_id"]?.jsonPrimitive?.contentOrNull ?: continue
                
                val rawTitle = obj["title"]?.jsonPrimitive?.contentOrNull ?: ""
                val title = cleanHtml(rawTitle).take(120)
                if (title.isBlank()) continue
                
                var coverUrl = obj["cover"]?.jsonPrimitive?.contentOrNull ?: ""
                if (coverUrl.startsWith("//", false)) coverUrl = "https:$coverUrl"
                
                val rawDesc = obj["desc"]?.jsonPrimitive?.contentOrNull ?: ""
                val desc = cleanHtml(rawDesc).take(260)
                
                val detailJson = runCatching {
                    // Each season lookup gets 8 seconds, and a timeout counts as a skip. Seasons
                    // run one after another, so three slow ones take about 24 seconds.
                    withTimeoutOrNull(8000L) {
                        SeasonRequest(this@HttpTool, seasonId, headers, null)()
                    }
                }.getOrNull() ?: continue
                
                val detailObj = runCatching {
                    json.parseToJsonElement(detailJson).jsonObject["result"]?.jsonObject
                }.getOrNull() ?: continue
                
                val eps = mutableListOf<JsonObject>()
                // Main episodes are collected before section episodes, so the first usable episode
                // comes from the main list when it has one.
                detailObj["episodes"]?.jsonArray?.forEach { ep -> runCatching { eps.add(ep.jsonObject) } }
                detailObj["section"]?.jsonArray?.forEach { sec ->
                    sec.jsonObject["episodes"]?.jsonArray?.forEach { ep -> runCatching { eps.add(ep.jsonObject) } }
                }
                
                val ep = eps.firstOrNull { ep2 -> 
                    ep2["bvid"] != null && ep2["cid"] != null && (ep2["ep_id"] != null || ep2["id"] != null)
                } ?: continue
                
                // ep_id takes precedence over id.
                val epId = (ep["ep_id"] ?: ep["id"])?.jsonPrimitive?.contentOrNull ?: continue
                val downloadUrl = getDownloadUrl(epId, headers)
                if (downloadUrl.isBlank()) continue
                
                // Only the main episodes list counts here; a season with only section episodes
                // gets the fixed prefix.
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

}
