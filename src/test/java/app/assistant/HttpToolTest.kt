/*
 * Tests HttpTool, which turns a JSON rule plus the call's arguments into an HTTP request and
 * shapes the answer into a JSON result. Most cases use a local HttpServer: the test's OkHttp
 * client readdresses each request to it and passes the original host in a header. The server
 * records a Hit and answers from routes keyed by host plus path, or with a 404. The other cases
 * use the app's own client against the shared StubServers. tool builds each HttpTool with a fixed
 * token, login gate, platform URL and config map.
 */
package app.assistant

import api.LlmClient2
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.StubServers

/**
 * HttpTool against stand-in web APIs on 127.0.0.1. The tool's URLs stay as written. The music,
 * video, weather and search formats reach stubs/server's WebStub by their real host names (the test
 * JVM's hosts file and trust store); the other cases use a server of the test, to which the test's
 * HTTP client sends every request, answering by the original host and path.
 */
class HttpToolTest {
    /**
     * One recorded request; auth is null when no Authorization header was sent.
     */
    private class Hit(val method: String, val host: String, val path: String, val query: String, val body: String, val auth: String?)

    private lateinit var server: HttpServer
    private val hits = mutableListOf<Hit>()
    /**
     * Keys join the original host and the path with no separator, matching the server's lookup.
     */
    private val routes = mutableMapOf<String, Pair<Int, String>>() // "host/path" -> (status, body)

    private lateinit var client: LlmClient2

    @Before
    fun start() {
        StubServers.start()
        // Port 0 lets the system choose a free port, read back once the server has started.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val host = ex.requestHeaders.getFirst("X-Original-Host")
            val hit = Hit(
                ex.requestMethod, host, ex.requestURI.path, ex.requestURI.rawQuery.orEmpty(),
                ex.requestBody.readBytes().toString(Charsets.UTF_8), ex.requestHeaders.getFirst("Authorization"),
            )
            // hits is locked because the server's handler thread adds to it while the test thread
            // reads it.
            synchronized(hits) { hits += hit }
            // Unrouted paths get a 404 with text, which lets fallback and failure paths be
            // exercised.
            val (code, text) = routes["$host${ex.requestURI.path}"] ?: (404 to "not found")
            val bytes = text.toByteArray()
            // The length is the byte count, not the character count, as bodies hold multi-byte
            // UTF-8 text.
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        val port = server.address.port
        client = LlmClient2(
            OkHttpClient.Builder().addInterceptor { chain ->
                val req = chain.request()
                // Scheme, host and port are replaced while path and query stay, so routes match
                // the path the tool wrote.
                chain.proceed(
                    req.newBuilder().header("X-Original-Host", req.url.host)
                        .url(req.url.newBuilder().scheme("http").host("127.0.0.1").port(port).build()).build(),
                )
            }.build(),
        )
    }

    @After
    fun stop() = server.stop(0)

    private fun route(hostPath: String, body: String, code: Int = 200) { routes[hostPath] = code to body }

    /**
     * The lambdas supply the token, the login gate, the platform URL and the config values; gate
     * false makes the tool refuse.
     */
    private fun tool(rule: String, gate: Boolean = true, http: LlmClient2 = client) = HttpTool(
        http, null, "web_tool", "插件工具", Json.parseToJsonElement(rule).jsonObject,
        { "tok123" }, { gate }, { "https://platform.example" }, { mapOf("key" to "K1") }, listOf("搜一下"),
    )

    /**
     * Arguments go in as a parsed object, and the tool's text result is parsed back into an object
     * for the checks.
     */
    private fun call(rule: String, args: String, gate: Boolean = true): JsonObject =
        Json.parseToJsonElement(runBlocking { tool(rule, gate).execute(Json.parseToJsonElement(args).jsonObject) }).jsonObject

    /** Through the app's own HTTP client to the stand-ins on their real host names. */
    private fun callStub(rule: String, args: String): JsonObject = Json.parseToJsonElement(
        runBlocking { tool(rule, http = LlmClient2()).execute(Json.parseToJsonElement(args).jsonObject) },
    ).jsonObject

    private fun JsonObject.str(k: String) = this[k]!!.jsonPrimitive.content
    private fun JsonObject.results() = this["results"]!!.jsonArray.map { it.jsonObject }

    @Test
    fun neteaseMusic() {
        // The query is a whole sentence and the rule asks for music cleaning; the single result
        // shows the search still found the song by its title.
        val res = callStub(
            """{"http":{"url":"https://music.163.com/api/search/get?s={query}&type=1&limit=10","clean":"music","format":"netease_music"}}""",
            """{"query":"帮我播放晴天这首歌"}""",
        )
        assertEquals("music", res.str("type"))
        val song = res.results().single() // the 30-second ringtone of the same name is left out
        assertEquals("晴天", song.str("title"))
        assertEquals("周杰伦", song.str("artist"))
        assertEquals("叶惠美", song.str("album"))
        assertEquals("https://m701.music.126.net/stub/186016-320000.mp3", song.str("url"))
    }

    @Test
    fun bilibiliVideoAsksForTheProgressiveStream() {
        // The video format yields a title, a thumbnail and a playable URL for each video.
        val res = callStub("""{"http":{"url":"https://api.bilibili.com/x/web-interface/search/type?search_type=video&keyword={query}","format":"bilibili_video"}}""", """{"query":"猫"}""")
        val videos = res.results()
        assertEquals(listOf("小奶猫第一次见到狗狗", "猫咪的一天：从早到晚都在睡"), videos.map { it.str("title") })
        assertEquals("https://i0.hdslb.com/bfs/archive/BV1eT4y1N7aB.jpg", videos[0].str("thumb"))
        // Only the ending of the stream URL is fixed; the part before it comes from the stub.
        assertTrue(videos[0].str("url"), videos[0].str("url").endsWith("/710002-1-16.mp4"))
    }

    @Test
    fun bilibiliMovie() {
        val res = callStub("""{"http":{"url":"https://api.bilibili.com/x/web-interface/search/type?search_type=media_ft&keyword={query}","format":"bilibili_movie"}}""", """{"query":"流浪地球"}""")
        val movie = res.results().single()
        assertEquals("流浪地球", movie.str("title"))
        assertEquals("https://i0.hdslb.com/bfs/bangumi/season-26287.jpg", movie.str("thumb"))
        assertTrue(movie.str("url"), movie.str("url").endsWith("/880001-1-64.mp4"))
    }

    @Test
    fun qqMusic() {
        // The second song has no name or id and is dropped, leaving one result whose URL is built
        // from songMid.
        route("u.y.qq.com/search", """{"songs":[{"songName":"稻香","singerName":"周杰伦","songMid":"m1"},{"singerName":"无名"}]}""")
        val res = call("""{"http":{"url":"https://u.y.qq.com/search?w={query}","format":"qqmusic"}}""", """{"query":"稻香"}""")
        val song = res.results().single()
        assertEquals("稻香", song.str("title"))
        assertEquals("https://i2.y.qq.com/a/song/m1", song.str("url"))
    }

    @Test
    fun chinaWeatherReadsCurrentConditionsAndTheSevenDayPage() {
        // days limits the forecast to two lines after the current conditions.
        val res = callStub("""{"http":{"url":"https://toy1.weather.com.cn/search?cityname={city}","format":"china_weather"}}""", """{"city":"北京","days":"2"}""")
        // The expected day numbers use the date in Asia/Shanghai.
        val today = LocalDate.now(ZoneId.of("Asia/Shanghai"))
        assertEquals(
            "北京当前晴，气温5℃，湿度30%\n未来2天：\n${today.dayOfMonth}日（今天） 晴 8/-2℃，北风3级\n${today.plusDays(1).dayOfMonth}日（明天） 多云 6/-3℃，南风2级",
            res.str("result"),
        )
    }

    @Test
    fun weatherFallsBackToWttrInWhenOpenMeteoIsDown() {
        // The first host answers an empty list and the geocoding host a 503, so the third host
        // supplies the current conditions, and the missing forecast is reported with a note.
        route("toy1.weather.com.cn/search", "[]")
        route("geocoding-api.open-meteo.com/v1/search", "down", code = 503)
        route("wttr.in/北京", """{"current_condition":[{"temp_C":"4","humidity":"40","weatherDesc":[{"value":"Sunny"}]}]}""")
        val res = call("""{"http":{"url":"https://toy1.weather.com.cn/search?cityname={city}","format":"china_weather"}}""", """{"city":"北京"}""")
        assertEquals("北京当前Sunny，气温4℃，湿度40%（未获取到未来7天预报）", res.str("result"))
    }

    @Test
    fun hotspot() {
        // The entry without a word is dropped.
        route("top.example.com/hot", """{"data":[{"word":"新闻一","hot_value":"100","label":"热","url":"https://n/1","rank":1},{"x":1}]}""")
        val res = call("""{"http":{"url":"https://top.example.com/hot","format":"hotspot"}}""", "{}")
        assertEquals("hotspot", res.str("type"))
        assertEquals(listOf("新闻一"), res.results().map { it.str("title") })
    }

    @Test
    fun bingRssRanksItemsByTheQueryWords() {
        // Results are ordered by how well they match the query words, not by their order in the
        // feed.
        val res = callStub("""{"http":{"url":"https://www.bing.com/search?q={query}&format=rss","format":"bing_rss"}}""", """{"query":"Kotlin 协程"}""")
        assertEquals("web", res.str("type"))
        assertEquals(
            listOf("https://kotlinlang.org/docs/coroutines-overview.html", "https://developer.android.com/kotlin/coroutines", "https://openjdk.org/jeps/444"),
            res.results().map { it.str("url") },
        )
        assertEquals("从 CoroutineScope 到 Flow，一步步掌握 Kotlin 协程 & 取消与异常处理。", res.results()[1].str("text"))
    }

    @Test
    fun templatesFillParamsConfigAndTheProxyWithTheToken() {
        route("platform.example/api/plugin/http", """{"data":{"items":[{"title":"第一条"}]}}""")
        // {proxy} sends the request to the platform URL's plugin proxy with the target URL as a
        // parameter and the token as a bearer header; {config.key} is filled from the config map.
        val rule = """{"http":{"url":"{proxy}https://api.example.com/q?w={query}&k={config.key}",
            "extract":{"t":"data.items[0].title"},"template":"标题：{t}{missing}"}}"""
        // The space in the query is encoded as "+" in the target URL, and {missing}, which has no
        // value, becomes empty in the template.
        val res = call(rule, """{"query":"天 气"}""")
        assertEquals("标题：第一条", res.str("result"))
        val hit = hits.single()
        assertEquals("Bearer tok123", hit.auth)
        // The proxy query holds the target URL encoded once more, so it is decoded once before the
        // comparison.
        assertEquals("https://api.example.com/q?w=%E5%A4%A9+%E6%B0%94&k=K1", URLDecoder.decode(hit.query.removePrefix("url="), "UTF-8"))
    }

    @Test
    fun postRulesSendTheirMethodAndFilledBody() {
        route("api.example.com/ask", """{"answer":"好"}""")
        // The body template is filled with the query escaped for JSON, so its quotes arrive as \".
        val rule = """{"http":{"url":"https://api.example.com/ask","method":"POST","body":"{\"q\":\"{query}\"}",
            "headers":{"Content-Type":"application/json"},"extract":{"a":"answer"},"template":"{a}"}}"""
        assertEquals("好", call(rule, """{"query":"说\"你好\""}""").str("result"))
        val hit = hits.single()
        assertEquals("POST", hit.method)
        assertEquals("""{"q":"说\"你好\""}""", hit.body)
    }

    @Test
    fun fallbackUrlIsTriedWhenThePrimaryFails() {
        route("primary.example/s", "boom", code = 500)
        route("backup.example/s", """{"v":"备用"}""")
        val rule = """{"http":{"url":"https://primary.example/s?q={query}","fallback":"https://backup.example/s?q={query}",
            "fallbackExtract":{"v":"v"},"fallbackTemplate":"结果 {v}"}}"""
        assertEquals("结果 备用", call(rule, """{"query":"x"}""").str("result"))
        // The primary answers 500, so the fallback URL is requested next and its own extract and
        // template shape the result.
        assertEquals(listOf("primary.example", "backup.example"), hits.map { it.host })
    }

    @Test
    fun loginGateRefusesBeforeAnyRequest() {
        route("top.example.com/hot", """{"data":[{"word":"a"}]}""")
        // With gate false the tool answers ok false and an error message, and the server sees no
        // request.
        val res = call("""{"http":{"url":"https://top.example.com/hot","format":"hotspot"}}""", "{}", gate = false)
        assertEquals("false", res.str("ok"))
        assertEquals("请先登录并完成实名认证后使用功能插件", res.str("error"))
        assertTrue(hits.isEmpty())
    }
}
