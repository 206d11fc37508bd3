package app.assistant

import api.LlmClient2
import app.command.CommandRouter
import app.memory.SortComparator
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

class HttpTool(private val httpClient: LlmClient2, private val capability: CommandRouter, private val cityName: String, private val baseUrl: String, private val config: JsonObject, private val dispatcher: Callback, private val callback: Function1<*, *>, private val logger: Callback, private val entries: List<*>, private val json: Json) : BridgeClient {

    // ══════════════════════════════════════════════════════════════════════
    // Bilibili 视频搜索
    // ══════════════════════════════════════════════════════════════════════

    suspend fun searchVideos(keyword: String, headers: Map<String, String>): String {
        return try {
            // keyword is parsed as the response body itself; without a data.result array the call
            // returns ok:false rather than an empty video list.
            val root = json.parseToJsonElement(keyword)
            val result = root.jsonObject["data"]?.jsonObject?.get("result")?.jsonArray
                ?: return """{"ok":false,"error":"视频源不可达"}"""

            // Only the first three entries after SortComparator(5) ordering are used.
            val sorted = result.sortedWith(SortComparator(5))
            val selected = sorted.take(3)

            val cards = buildList {
                for (video in selected) {
                    val vObj = video.jsonObject
                    // Entries without a bvid are skipped, so fewer than three cards can come back.
                    val bvid = vObj["bvid"]?.jsonPrimitive?.contentOrNull ?: continue
                    val rawTitle = vObj["title"]?.jsonPrimitive?.contentOrNull ?: ""
                    // Strips markup, e.g. "<em>cat</em> clip" becomes "cat clip".
                    val cleanTitle = rawTitle.replace(Regex("<[^>]+>"), "")
                    var pic = vObj["pic"]?.jsonPrimitive?.contentOrNull ?: ""
                    if (pic.startsWith("//")) pic = "https:$pic"

                    val playUrl = getSongUrl(bvid, headers)
                    // Videos whose play URL is blank are dropped.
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
            // Takes the nine digits right before a '~', so "x123456789~y" gives "123456789"; no
            // match or a regex error falls through to the direct-source path.
            val pattern = java.util.regex.Pattern.compile("""(\d{9})~""")
            val m = pattern.matcher(params)
            if (m.find()) m.group(1) else null
        } catch (e: Throwable) { null }

        if (!locId.isNullOrBlank()) {
            val current = getCurrentWeather(locId)
            val forecast = getHourlyForecast(locId, maxHours)

            if (forecast.isNotEmpty()) {
                val lines = buildList {
                    if (current != null) {
                        add("${city}当前${current.second}，气温${current.first}℃，湿度${current.third}%")
                    }
                    add("未来${forecast.size}天：")
                    for (day in forecast) {
                        val high = day.high.ifBlank { "--" }
                        // A blank low shows the high as the current temperature; a blank high
                        // shows "--".
                        val temp = if (day.low.isBlank()) "当前${high}℃" else "$high/${day.low}℃"
                        val windSuffix = day.wind.takeIf { it.isNotBlank() }?.let { "，$it" } ?: ""
                        add("${day.label} ${day.weather} $temp${windSuffix}")
                    }
                }
                return buildJsonObject {
                    put("ok", true)
                    put("result", lines.joinToString("\n").trim().toString())
                }.toString()
            }

            // Forecast was empty: try the daily source first, then fall back to current conditions
            // only.
            if (current != null) {
                val wttr = getDailyForecast(city, maxHours)
                if (wttr != null) return buildJsonObject { put("ok", true); put("result", wttr) }.toString()
                return buildJsonObject {
                    put("ok", true)
                    put("result", "${city}当前${current.second}，气温${current.first}℃，湿度${current.third}%（未获取到未来7天预报）")
                }.toString()
            }
        }

        // 回退到直连数据源
        val daily = getDailyForecast(city, maxHours)
        if (daily != null) return buildJsonObject { put("ok", true); put("result", daily) }.toString()

        var wttr: String? = null
        // Second getDailyForecast call, capped at 8000 ms. A timeout or exception leaves wttr
        // null, the parse of "" then fails, and root becomes null.
        try { wttr = withTimeoutOrNull(8000) { getDailyForecast(city, maxHours) } } catch (e: Throwable) { wttr = null }
        val root = try { json.parseToJsonElement(wttr ?: "").jsonObject } catch (e: Throwable) { null }
        val current = root?.get("current_condition")?.jsonArray?.firstOrNull()?.jsonObject
        if (current != null) {
            val temp = current["temp_C"]?.jsonPrimitive?.contentOrNull ?: ""
            val weatherDesc = current["weatherDesc"]?.jsonArray?.firstOrNull()?.jsonObject
                ?.get("value")?.jsonPrimitive?.contentOrNull ?: ""
            val humidity = current["humidity"]?.jsonPrimitive?.contentOrNull ?: ""
            val summary = "${city}当前${weatherDesc}，气温${temp}℃，湿度${humidity}%（未获取到未来7天预报）".trim()
            return buildJsonObject { put("ok", true); put("result", summary.toString()) }.toString()
        }

        return """{"ok":false,"error":"天气查询失败(直连数据源不可达)"}"""
    }
}
