// Stand-ins for the web APIs the plugin tool app.assistant.HttpTool calls, on this machine (their
// host names map to 127.0.0.1 through stubs/hosts): NetEase Cloud Music search and song URLs,
// bilibili video / film search, view, play URLs and seasons, weather.com.cn (city search, current
// conditions, 7-day page), Open-Meteo geocoding and forecast, wttr.in (format=j1), Bing search RSS,
// and the cover images they name. Not the real services: each answer is computed from the request
// against a small data file under stubs/server/data/ (music.json, bilibili.json, weather.json,
// web.json); what the data does not hold gets the API's own empty or not-found answer.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Picks a handler by the request's Host header and path, answers through StubServers.send, and
 * returns false for any host or path it does not serve, so the next route or the 404 answer takes
 * over. Each handler rereads its JSON file under stubs/server/data on every request. It splits the
 * query into lowercase words, keeps the entries whose fields hold them, and builds the
 * service-shaped JSON, JSONP, HTML or RSS text from those entries and today's date.
 */
object WebStub : StubRoute {
    private val json = Json { ignoreUnknownKeys = true }
    private val dataDir = File("stubs/server/data")

    override fun handle(ex: HttpExchange, host: String, path: String): Boolean {
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        return when (host) {
            "music.163.com" -> netease(ex, path, q)
            "api.bilibili.com" -> bilibili(ex, path, q)
            "toy1.weather.com.cn", "d1.weather.com.cn", "www.weather.com.cn" -> weatherCn(ex, host, path, q)
            "geocoding-api.open-meteo.com" -> path == "/v1/search" && true.also { geocode(ex, q) }
            "api.open-meteo.com" -> path == "/v1/forecast" && true.also { forecast(ex, q) }
            "wttr.in" -> wttr(ex, path, q)
            "www.bing.com", "cn.bing.com" -> path == "/search" && q["format"] == "rss" && true.also { bingRss(ex, q["q"].orEmpty()) }
            "p1.music.126.net", "i0.hdslb.com" -> true.also { image(ex, path) }
            else -> false
        }
    }

    private fun data(name: String): JsonObject = json.parseToJsonElement(File(dataDir, name).readText()).jsonObject
    private fun list(o: JsonObject, key: String) = o[key]?.jsonArray?.map { it.jsonObject } ?: emptyList()
    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()
    private fun JsonObject.num(key: String) = this[key]?.jsonPrimitive?.doubleOrNull ?: 0.0

    // ---- matching: the query's words against an entry's fields ----

    private fun words(query: String) = query.lowercase().split(Regex("""[\s,，、。!！?？;；]+""")).filter { it.isNotBlank() }.distinct()

    /** How many of [words] an entry with these [fields] answers: a word inside a field, or a whole field inside the word. */
    private fun hits(words: List<String>, fields: List<String>): Int = words.count { w ->
        fields.any { f -> val lf = f.lowercase(); lf.isNotBlank() && (lf.contains(w) || (lf.length >= 2 && w.contains(lf))) }
    }

    private fun highlight(text: String, words: List<String>): String =
        words.filter { text.contains(it, ignoreCase = true) }.fold(text) { acc, w ->
            acc.replace(Regex(Regex.escape(w), RegexOption.IGNORE_CASE)) { """<em class="keyword">${it.value}</em>""" }
        }

    // ---- music.163.com ----

    private fun netease(ex: HttpExchange, path: String, q: Map<String, String>): Boolean {
        val songs = list(data("music.json"), "songs")
        when (path) {
            "/api/search/get", "/api/search/get/web" -> {
                val w = words(q["s"] ?: q["keywords"] ?: "")
                if (q["type"] != null && q["type"] != "1") return true.also { StubServers.send(ex, 200, """{"result":{},"code":200}""") }
                val found = if (w.isEmpty()) emptyList() else songs.filter { s ->
                    hits(w, listOf(s.str("name"), s.str("album")) + s["artists"]!!.jsonArray.map { it.jsonPrimitive.content }) == w.size
                }
                val offset = q["offset"]?.toIntOrNull() ?: 0
                val page = found.drop(offset).take(q["limit"]?.toIntOrNull() ?: 30)
                StubServers.send(ex, 200, buildJsonObject {
                    putJsonObject("result") {
                        if (page.isNotEmpty()) putJsonArray("songs") { page.forEach { add(neteaseSong(it)) } }
                        put("hasMore", offset + page.size < found.size); put("songCount", found.size)
                    }
                    put("code", 200)
                }.toString())
            }
            "/api/song/enhance/player/url" -> {
                val ids = Regex("""\d+""").findAll(q["ids"] ?: q["id"] ?: "").map { it.value }.toList()
                val br = q["br"]?.toIntOrNull() ?: 320000
                StubServers.send(ex, 200, buildJsonObject {
                    putJsonArray("data") {
                        ids.forEach { id ->
                            val s = songs.firstOrNull { it.str("id") == id }?.takeIf { it.str("playable") != "false" }
                            add(buildJsonObject {
                                put("id", id.toLong())
                                if (s == null) {
                                    put("url", JsonNull); put("br", 0); put("size", 0); put("code", 404); put("type", JsonNull)
                                } else {
                                    put("url", "http://m701.music.126.net/stub/$id-$br.mp3"); put("br", br)
                                    put("size", (s.num("duration") / 1000 * br / 8).toLong()); put("code", 200); put("type", "mp3")
                                }
                            })
                        }
                    }
                    put("code", 200)
                }.toString())
            }
            else -> return false
        }
        return true
    }

    private fun neteaseSong(s: JsonObject) = buildJsonObject {
        val id = s.str("id").toLong()
        put("id", id); put("name", s.str("name"))
        putJsonArray("artists") {
            s["artists"]!!.jsonArray.forEach { a -> add(buildJsonObject { put("id", a.jsonPrimitive.content.hashCode() and 0xfffff); put("name", a.jsonPrimitive.content) }) }
        }
        putJsonObject("album") { put("id", id / 10); put("name", s.str("album")); put("picUrl", "http://p1.music.126.net/stub/$id.jpg") }
        put("duration", s.num("duration").toLong()); put("fee", 0); put("status", 0)
    }

    // ---- api.bilibili.com ----

    private fun bilibili(ex: HttpExchange, path: String, q: Map<String, String>): Boolean {
        val d = data("bilibili.json")
        val videos = list(d, "videos")
        val seasons = list(d, "seasons")
        fun ok(key: String, value: JsonElement) = StubServers.send(ex, 200, buildJsonObject {
            put("code", 0); put("message", if (key == "result") "success" else "0"); put("ttl", 1); put(key, value)
        }.toString())
        fun notFound() = StubServers.send(ex, 200, """{"code":-404,"message":"啥都木有","ttl":1}""")
        fun badRequest() = StubServers.send(ex, 200, """{"code":-400,"message":"请求错误","ttl":1}""")
        when (path) {
            "/x/web-interface/search/type" -> {
                val w = words(q["keyword"].orEmpty())
                val type = q["search_type"] ?: return true.also { badRequest() }
                val result = when (type) {
                    "video" -> videos.map { it to hits(w, listOf(it.str("title"), it.str("author")) + it.str("tag").split(',')) }
                        .filter { it.second > 0 }.sortedByDescending { it.second }.map { (v, _) ->
                            buildJsonObject {
                                put("type", "video"); put("id", v.num("aid").toLong()); put("aid", v.num("aid").toLong()); put("bvid", v.str("bvid"))
                                put("author", v.str("author")); put("title", highlight(v.str("title"), w)); put("description", v.str("desc"))
                                put("arcurl", "http://www.bilibili.com/video/" + v.str("bvid")); put("pic", "//i0.hdslb.com/bfs/archive/${v.str("bvid")}.jpg")
                                put("play", v.num("play").toLong()); put("tag", v.str("tag")); put("duration", v.str("duration"))
                            }
                        }
                    "media_ft", "media_bangumi" -> seasons.map { it to hits(w, listOf(it.str("title"), it.str("styles"))) }
                        .filter { it.second > 0 }.sortedByDescending { it.second }.map { (s, _) ->
                            buildJsonObject {
                                put("type", type); put("season_id", s.num("season_id").toLong()); put("media_id", s.num("season_id").toLong() + 1000)
                                put("title", highlight(s.str("title"), w)); put("org_title", s.str("title")); put("cover", s.str("cover"))
                                put("desc", s.str("desc")); put("areas", s.str("areas")); put("styles", s.str("styles")); put("media_type", 2)
                                put("url", "https://www.bilibili.com/bangumi/play/ss" + s.str("season_id"))
                            }
                        }
                    else -> emptyList()
                }
                ok("data", buildJsonObject {
                    // All matches come back in one page with page fixed at 1 and any page
                    // parameter ignored, where the real bilibili search splits results over pages.
                    put("page", 1); put("pagesize", 20); put("numResults", result.size); put("numPages", if (result.isEmpty()) 0 else 1)
                    put("result", JsonArray(result))
                })
            }
            "/x/web-interface/view" -> {
                val v = videos.firstOrNull { it.str("bvid") == q["bvid"] || (q["aid"] != null && it.str("aid") == q["aid"]) }
                    ?: return true.also { notFound() }
                ok("data", buildJsonObject {
                    put("bvid", v.str("bvid")); put("aid", v.num("aid").toLong()); put("cid", v.num("cid").toLong()); put("videos", 1)
                    put("title", v.str("title")); put("desc", v.str("desc")); put("pic", "http://i0.hdslb.com/bfs/archive/${v.str("bvid")}.jpg")
                    put("duration", seconds(v.str("duration"))); putJsonObject("owner") { put("name", v.str("author")) }
                    putJsonObject("stat") { put("view", v.num("play").toLong()) }
                    putJsonArray("pages") { add(buildJsonObject { put("cid", v.num("cid").toLong()); put("page", 1); put("part", v.str("title")); put("duration", seconds(v.str("duration"))) }) }
                })
            }
            "/x/player/playurl" -> {
                val v = videos.firstOrNull { it.str("bvid") == q["bvid"] || (q["aid"] != null && it.str("aid") == q["aid"]) }
                    ?: return true.also { notFound() }
                if (q["cid"] != v.str("cid")) return true.also { badRequest() }
                ok("data", playInfo(v.str("cid"), seconds(v.str("duration")), q))
            }
            "/pgc/view/web/season" -> {
                val s = seasons.firstOrNull { s ->
                    s.str("season_id") == q["season_id"] || (q["ep_id"] != null && episodes(s).any { it.str("ep_id") == q["ep_id"] })
                } ?: return true.also { notFound() }
                fun ep(e: JsonObject) = buildJsonObject {
                    put("id", e.num("ep_id").toLong()); put("ep_id", e.num("ep_id").toLong()); put("bvid", e.str("bvid")); put("cid", e.num("cid").toLong())
                    put("title", e.str("title")); put("long_title", s.str("title")); put("link", "https://www.bilibili.com/bangumi/play/ep" + e.str("ep_id"))
                }
                ok("result", buildJsonObject {
                    put("season_id", s.num("season_id").toLong()); put("title", s.str("title")); put("cover", "https:" + s.str("cover"))
                    put("evaluate", s.str("desc")); put("areas", s.str("areas"))
                    putJsonArray("episodes") { list(s, "episodes").forEach { add(ep(it)) } }
                    putJsonArray("section") {
                        list(s, "section").forEach { sec ->
                            add(buildJsonObject { put("title", sec.str("title")); putJsonArray("episodes") { list(sec, "episodes").forEach { add(ep(it)) } } })
                        }
                    }
                })
            }
            "/pgc/player/web/playurl" -> {
                val e = seasons.flatMap { episodes(it) }.firstOrNull { it.str("ep_id") == q["ep_id"] || (q["cid"] != null && it.str("cid") == q["cid"]) }
                    ?: return true.also { notFound() }
                ok("result", playInfo(e.str("cid"), 7200, q))
            }
            else -> return false
        }
        return true
    }

    private fun episodes(s: JsonObject) = list(s, "episodes") + list(s, "section").flatMap { list(it, "episodes") }

    private fun seconds(duration: String): Int = duration.split(':').fold(0) { acc, p -> acc * 60 + (p.toIntOrNull() ?: 0) }

    /** A play-URL answer: DASH streams when fnval asks for them (bit 16), else the progressive mp4 in durl. */
    private fun playInfo(cid: String, seconds: Int, q: Map<String, String>) = buildJsonObject {
        val qn = q["qn"]?.toIntOrNull() ?: 16
        val base = "https://upos-sz-mirrorcos.bilivideo.com/upgcxcode/stub/$cid"
        put("quality", qn); put("timelength", seconds * 1000L)
        if ((q["fnval"]?.toIntOrNull() ?: 0) and 16 != 0) {
            put("format", "dash")
            putJsonObject("dash") {
                put("duration", seconds)
                putJsonArray("video") { add(buildJsonObject { put("id", qn); put("baseUrl", "$base/$cid-1-30080.m4s"); put("codecs", "avc1.640032") }) }
                putJsonArray("audio") { add(buildJsonObject { put("id", 30280); put("baseUrl", "$base/$cid-1-30280.m4s"); put("codecs", "mp4a.40.2") }) }
            }
        } else {
            put("format", "mp4")
            putJsonArray("durl") {
                add(buildJsonObject { put("order", 1); put("length", seconds * 1000L); put("size", seconds * 60_000L); put("url", "$base/$cid-1-$qn.mp4") })
            }
        }
    }

    // ---- weather.com.cn ----

    private val weekdays = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    private fun cities() = list(data("weather.json"), "cities")

    private fun cityByName(name: String): List<JsonObject> {
        val n = name.trim().lowercase()
        if (n.isEmpty()) return emptyList()
        return cities().filter { c ->
            listOf(c.str("name"), c.str("en")).any { it.lowercase() == n || it.lowercase().startsWith(n) || (n.startsWith(it.lowercase()) && n.removePrefix(it.lowercase()) in setOf("市", "shi", " city")) }
        }
    }

    private fun weatherCn(ex: HttpExchange, host: String, path: String, q: Map<String, String>): Boolean {
        val code = Regex("""^/(?:sk_2d|weather)/(\d{9})\.s?html$""").find(path)?.groupValues?.get(1)
        val city = code?.let { c -> cities().firstOrNull { it.str("code") == c } }
        when {
            host == "toy1.weather.com.cn" && path == "/search" -> {
                val refs = cityByName(q["cityname"].orEmpty()).filter { it.str("code").isNotEmpty() }.map { c ->
                    buildJsonObject { put("ref", listOf(c.str("code"), c.str("en").lowercase(), c.str("name"), c.str("en"), c.str("province"), c.str("province"), "10", "100000", c.str("en").take(2).uppercase(), c.str("country")).joinToString("~")) }
                }
                StubServers.send(ex, 200, q["callback"].orEmpty() + "(" + JsonArray(refs) + ")", "text/html; charset=utf-8")
            }
            host == "d1.weather.com.cn" && path.startsWith("/sk_2d/") -> {
                if (city == null) return true.also { StubServers.send(ex, 404, "<html><body>404 Not Found</body></html>", "text/html; charset=utf-8") }
                val now = city["now"]!!.jsonObject
                val sk = buildJsonObject {
                    put("nameen", city.str("en").lowercase()); put("cityname", city.str("name")); put("city", city.str("code"))
                    put("temp", now.str("temp")); put("tempf", ((now.str("temp").toDouble() * 9 / 5) + 32).toInt().toString())
                    put("WD", now.str("WD")); put("WS", now.str("WS")); put("SD", now.str("SD")); put("sd", now.str("SD"))
                    put("time", java.time.LocalTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("HH:mm")))
                    put("weather", now.str("weather")); put("weathere", now.str("weathere"))
                    put("date", LocalDate.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("MM月dd日")))
                }
                StubServers.send(ex, 200, "var dataSK=$sk", "text/html; charset=utf-8")
            }
            host == "www.weather.com.cn" && path.startsWith("/weather/") -> {
                if (city == null) return true.also { StubServers.send(ex, 404, "<html><body>404 Not Found</body></html>", "text/html; charset=utf-8") }
                val today = LocalDate.now(ZoneId.of(city.str("timezone")))
                val items = list(city, "days").mapIndexed { i, d ->
                    val date = today.plusDays(i.toLong())
                    val label = when (i) { 0 -> "今天"; 1 -> "明天"; 2 -> "后天"; else -> weekdays[date.dayOfWeek.value - 1] }
                    val dir = d.str("wind").replace(Regex("""\d.*$"""), "")
                    """<li class="sky skyid${if (i == 0) " on" else ""}"><h1>${date.dayOfMonth}日（$label）</h1>
                      |<p title="${d.str("weather")}" class="wea">${d.str("weather")}</p>
                      |<p class="tem"><span>${d.num("high").toInt()}℃</span>/<i>${d.num("low").toInt()}℃</i></p>
                      |<p class="win"><em><span title="$dir" class="N"></span></em><i>${d.str("wind")}</i></p></li>""".trimMargin()
                }
                StubServers.send(ex, 200, """<!DOCTYPE html><html><head><meta charset="utf-8"><title>【${city.str("name")}天气】${city.str("name")}天气预报</title></head>
                    |<body><div id="7d" class="c7d"><ul class="t clearfix">
                    |${items.joinToString("\n")}
                    |</ul></div></body></html>""".trimMargin(), "text/html; charset=utf-8")
            }
            else -> return false
        }
        return true
    }

    // ---- Open-Meteo ----

    private fun geocode(ex: HttpExchange, q: Map<String, String>) {
        val found = cityByName(q["name"].orEmpty()).take(q["count"]?.toIntOrNull() ?: 10)
        StubServers.send(ex, 200, buildJsonObject {
            if (found.isNotEmpty()) putJsonArray("results") {
                found.forEach { c ->
                    add(buildJsonObject {
                        put("id", c.str("name").hashCode() and 0x7fffff); put("name", if (q["language"] == "en") c.str("en") else c.str("name"))
                        put("latitude", c.num("latitude")); put("longitude", c.num("longitude")); put("feature_code", "PPLC")
                        put("country_code", c.str("country_code")); put("country", c.str("country")); put("admin1", c.str("province"))
                        put("timezone", c.str("timezone"))
                    })
                }
            }
            put("generationtime_ms", 0.4)
        }.toString())
    }

    private fun forecast(ex: HttpExchange, q: Map<String, String>) {
        fun error(reason: String) = StubServers.send(ex, 400, buildJsonObject { put("error", true); put("reason", reason) }.toString())
        val lat = q["latitude"]?.toDoubleOrNull()
        val lon = q["longitude"]?.toDoubleOrNull()
        if (lat == null || lon == null) return error("Parameter 'latitude' and 'longitude' must have the same number of elements")
        // The real Open-Meteo forecast answers for any coordinates. Here only a point within 0.1
        // degree of a city in weather.json gets data, and any other point gets this 400 error.
        val city = cities().firstOrNull { Math.abs(it.num("latitude") - lat) < 0.1 && Math.abs(it.num("longitude") - lon) < 0.1 }
            ?: return error("No data is available for this location")
        val fields = mapOf(
            "weather_code" to ("wmo code" to { d: JsonObject -> JsonPrimitive(d.num("code").toInt()) }),
            "temperature_2m_max" to ("°C" to { d: JsonObject -> JsonPrimitive(d.num("high")) }),
            "temperature_2m_min" to ("°C" to { d: JsonObject -> JsonPrimitive(d.num("low")) }),
            "wind_speed_10m_max" to ("km/h" to { d: JsonObject -> JsonPrimitive(d.num("wind_kmh")) }),
        )
        val asked = q["daily"].orEmpty().split(',').filter { it.isNotBlank() }
        // The real API accepts many more daily variables. Here any name outside these four is
        // refused with a 400 error.
        asked.firstOrNull { it !in fields }?.let { return error("Cannot initialize WeatherVariable from invalid String value $it") }
        // Values outside 1..16 are clamped here and never refused. The real API allows 0 and
        // answers an error for more than 16 days.
        val days = list(city, "days").take((q["forecast_days"]?.toIntOrNull() ?: 7).coerceIn(1, 16))
        val zone = if (q["timezone"] == "auto") city.str("timezone") else q["timezone"] ?: "GMT"
        val today = LocalDate.now(runCatching { ZoneId.of(zone) }.getOrDefault(ZoneId.of("UTC")))
        StubServers.send(ex, 200, buildJsonObject {
            put("latitude", lat); put("longitude", lon); put("generationtime_ms", 0.1); put("timezone", zone)
            // Only the daily block is ever built, so hourly or current parameters get nothing
            // back, unlike the real API.
            if (asked.isNotEmpty()) {
                putJsonObject("daily_units") { put("time", "iso8601"); asked.forEach { put(it, fields[it]!!.first) } }
                putJsonObject("daily") {
                    put("time", buildJsonArray { days.indices.forEach { add(JsonPrimitive(today.plusDays(it.toLong()).toString())) } })
                    asked.forEach { a -> put(a, JsonArray(days.map { fields[a]!!.second(it) })) }
                }
            }
        }.toString())
    }

    // ---- wttr.in ----

    private fun wttr(ex: HttpExchange, path: String, q: Map<String, String>): Boolean {
        val place = path.removePrefix("/").replace('+', ' ').trim()
        if (place.isEmpty() || '/' in place) return false
        // Real wttr.in resolves any place name. Here only a city in weather.json is known, and
        // anything else gets this 404.
        val city = cityByName(place).firstOrNull()
            ?: return true.also { StubServers.send(ex, 404, "Unknown location; please try ~$place\n", "text/plain; charset=utf-8") }
        val now = city["now"]!!.jsonObject
        // Without format=j1 this gives one short line, where real wttr.in gives its full multi-day
        // text report.
        if (q["format"] != "j1") {
            return true.also { StubServers.send(ex, 200, "$place: ${now.str("weathere")} +${now.str("temp")}°C\n", "text/plain; charset=utf-8") }
        }
        val today = LocalDate.now(ZoneId.of(city.str("timezone")))
        // This j1 answer holds only a few fields: current temperature, humidity and description,
        // area, and daily highs and lows. The real j1 answer also carries hourly, astronomy and
        // many other fields.
        StubServers.send(ex, 200, buildJsonObject {
            putJsonArray("current_condition") {
                add(buildJsonObject {
                    put("temp_C", now.str("temp")); put("humidity", now.str("SD").removeSuffix("%"))
                    putJsonArray("weatherDesc") { add(buildJsonObject { put("value", now.str("weathere")) }) }
                    if (q["lang"] == "zh") putJsonArray("lang_zh") { add(buildJsonObject { put("value", now.str("weather")) }) }
                })
            }
            putJsonArray("nearest_area") {
                add(buildJsonObject {
                    putJsonArray("areaName") { add(buildJsonObject { put("value", city.str("en")) }) }
                    putJsonArray("country") { add(buildJsonObject { put("value", city.str("country")) }) }
                })
            }
            putJsonArray("request") { add(buildJsonObject { put("query", place); put("type", "City") }) }
            putJsonArray("weather") {
                list(city, "days").take(3).forEachIndexed { i, d ->
                    add(buildJsonObject {
                        put("date", today.plusDays(i.toLong()).toString())
                        put("maxtempC", d.num("high").toInt().toString()); put("mintempC", d.num("low").toInt().toString())
                    })
                }
            }
        }.toString())
        return true
    }

    // ---- Bing search RSS ----

    private fun bingRss(ex: HttpExchange, query: String) {
        val w = words(query)
        val pages = list(data("web.json"), "pages")
            .map { it to hits(w, listOf(it.str("title"), it.str("description"))) }
            .filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val rfc = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        val items = pages.joinToString("") { p ->
            "<item><title>${esc(p.str("title"))}</title><link>${esc(p.str("link"))}</link>" +
                "<description>${esc(p.str("description"))}</description>" +
                "<pubDate>${LocalDate.parse(p.str("date")).atStartOfDay().format(rfc)}</pubDate></item>"
        }
        StubServers.send(ex, 200, """<?xml version="1.0" encoding="utf-8" ?><rss version="2.0"><channel>""" +
            "<title>Bing: ${esc(query)}</title><link>https://www.bing.com/search?format=rss&amp;q=${esc(java.net.URLEncoder.encode(query, "UTF-8"))}</link>" +
            "<description>Search results</description>$items</channel></rss>", "text/xml; charset=utf-8")
    }

    // ---- cover images ----

    /** A small PNG whose colour follows the path, for the covers the answers above name. */
    private fun image(ex: HttpExchange, path: String) {
        // Real covers are pictures served as JPEG. This always returns a 64×64 single-colour PNG,
        // even for .jpg paths.
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val rgb = path.hashCode() and 0xffffff
        for (y in 0 until 64) for (x in 0 until 64) img.setRGB(x, y, rgb)
        val out = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        ex.responseHeaders.set("Content-Type", "image/png")
        ex.sendResponseHeaders(200, out.size.toLong())
        ex.responseBody.write(out)
    }
}
