package app.assistant

import api.LlmClient2
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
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

/**
 * HttpTool against stand-in web APIs on 127.0.0.1. The tool's URLs stay as written: the test's
 * HTTP client sends every request to the local server, which answers by the original host and path.
 */
class HttpToolTest {
    private class Hit(val method: String, val host: String, val path: String, val query: String, val body: String, val auth: String?)

    private lateinit var server: HttpServer
    private val hits = mutableListOf<Hit>()
    private val routes = mutableMapOf<String, Pair<Int, String>>() // "host/path" -> (status, body)

    private lateinit var client: LlmClient2

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val host = ex.requestHeaders.getFirst("X-Original-Host")
            val hit = Hit(
                ex.requestMethod, host, ex.requestURI.path, ex.requestURI.rawQuery.orEmpty(),
                ex.requestBody.readBytes().toString(Charsets.UTF_8), ex.requestHeaders.getFirst("Authorization"),
            )
            synchronized(hits) { hits += hit }
            val (code, text) = routes["$host${ex.requestURI.path}"] ?: (404 to "not found")
            val bytes = text.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        val port = server.address.port
        client = LlmClient2(
            OkHttpClient.Builder().addInterceptor { chain ->
                val req = chain.request()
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

    private fun tool(rule: String, gate: Boolean = true) = HttpTool(
        client, null, "web_tool", "插件工具", Json.parseToJsonElement(rule).jsonObject,
        { "tok123" }, { gate }, { "https://platform.example" }, { mapOf("key" to "K1") }, listOf("搜一下"),
    )

    private fun call(rule: String, args: String, gate: Boolean = true): JsonObject =
        Json.parseToJsonElement(runBlocking { tool(rule, gate).execute(Json.parseToJsonElement(args).jsonObject) }).jsonObject

    private fun JsonObject.str(k: String) = this[k]!!.jsonPrimitive.content
    private fun JsonObject.results() = this["results"]!!.jsonArray.map { it.jsonObject }

    @Test
    fun neteaseMusic() {
        route("music.163.com/api/search/get", """{"result":{"songs":[
            {"id":1,"name":"晴天","duration":269000,"artists":[{"name":"周杰伦"}],"album":{"name":"叶惠美","picUrl":"https://p/1.jpg"}},
            {"id":2,"name":"短曲","duration":90000,"artists":[],"album":{}}]}}""")
        route("music.163.com/api/song/enhance/player/url", """{"data":[{"id":1,"url":"http://m7.music.126.net/1.mp3"}]}""")
        val res = call("""{"http":{"url":"https://music.163.com/api/search/get?s={query}&type=1","format":"netease_music"}}""", """{"query":"晴天"}""")
        assertEquals("music", res.str("type"))
        val song = res.results().single()
        assertEquals("晴天", song.str("title"))
        assertEquals("周杰伦", song.str("artist"))
        assertEquals("https://m7.music.126.net/1.mp3", song.str("url"))
        assertEquals("ids=%5B1%5D&br=320000", hits.last().query)
    }

    @Test
    fun bilibiliVideoAsksForTheProgressiveStream() {
        route("api.bilibili.com/x/web-interface/search/type", """{"data":{"result":[
            {"bvid":"BV1","title":"<em>猫</em>咪","pic":"//i0.hdslb.com/1.jpg","play":10},
            {"bvid":"BV2","title":"狗","pic":"","play":99}]}}""")
        route("api.bilibili.com/x/web-interface/view", """{"data":{"cid":123}}""")
        route("api.bilibili.com/x/player/playurl", """{"data":{"durl":[{"url":"https://upos.example/v.mp4"}]}}""")
        val res = call("""{"http":{"url":"https://api.bilibili.com/x/web-interface/search/type?search_type=video&keyword={query}","format":"bilibili_video"}}""", """{"query":"猫"}""")
        val videos = res.results()
        assertEquals(listOf("狗", "猫咪"), videos.map { it.str("title") })
        assertEquals("https://i0.hdslb.com/1.jpg", videos[1].str("thumb"))
        assertEquals("https://upos.example/v.mp4", videos[0].str("url"))
        val play = hits.first { it.path == "/x/player/playurl" }
        assertTrue(play.query, play.query.startsWith("bvid=BV2&cid=123&") && "fnval=80" !in play.query)
    }

    @Test
    fun bilibiliMovie() {
        route("api.bilibili.com/x/web-interface/search/type", """{"data":{"result":[{"season_id":5,"title":"<em>电影</em>","cover":"//c/1.jpg","desc":"简介"}]}}""")
        route("api.bilibili.com/pgc/view/web/season", """{"result":{"episodes":[{"bvid":"BV9","cid":9,"ep_id":77}]}}""")
        route("api.bilibili.com/pgc/player/web/playurl", """{"result":{"durl":[{"url":"https://upos.example/m.mp4"}]}}""")
        val res = call("""{"http":{"url":"https://api.bilibili.com/x/web-interface/search/type?search_type=media_ft&keyword={query}","format":"bilibili_movie"}}""", """{"query":"电影"}""")
        val movie = res.results().single()
        assertEquals("电影", movie.str("title"))
        assertEquals("https://upos.example/m.mp4", movie.str("url"))
        assertTrue(hits.first { it.path == "/pgc/player/web/playurl" }.query.contains("ep_id=77&qn=64&fnval=0"))
    }

    @Test
    fun qqMusic() {
        route("u.y.qq.com/search", """{"songs":[{"songName":"稻香","singerName":"周杰伦","songMid":"m1"},{"singerName":"无名"}]}""")
        val res = call("""{"http":{"url":"https://u.y.qq.com/search?w={query}","format":"qqmusic"}}""", """{"query":"稻香"}""")
        val song = res.results().single()
        assertEquals("稻香", song.str("title"))
        assertEquals("https://i2.y.qq.com/a/song/m1", song.str("url"))
    }

    @Test
    fun chinaWeatherReadsCurrentConditionsAndTheSevenDayPage() {
        route("toy1.weather.com.cn/search", """([{"ref":"101010100~beijing~北京~Beijing"}])""")
        route("d1.weather.com.cn/sk_2d/101010100.html", """var dataSK={"temp":"5","weather":"晴","SD":"30%"}""")
        route("www.weather.com.cn/weather/101010100.shtml", """<html><ul class="t clearfix">
            <li><h1>15日（今天）</h1><p class="wea" title="晴">晴</p><p class="tem"><span>8℃</span>/<i>-2℃</i></p><p class="win"><i>北风3级</i></p></li>
            <li><h1>16日（明天）</h1><p class="wea" title="多云">多云</p><p class="tem"><span>6℃</span>/<i>-3℃</i></p><p class="win"><i>南风2级</i></p></li>
            </ul></html>""")
        val res = call("""{"http":{"url":"https://toy1.weather.com.cn/search?cityname={city}","format":"china_weather"}}""", """{"city":"北京","days":"2"}""")
        assertEquals(
            "北京当前晴，气温5℃，湿度30%\n未来2天：\n15日（今天） 晴 8/-2℃，北风3级\n16日（明天） 多云 6/-3℃，南风2级",
            res.str("result"),
        )
    }

    @Test
    fun weatherFallsBackToWttrInWhenOpenMeteoIsDown() {
        route("toy1.weather.com.cn/search", "[]")
        route("geocoding-api.open-meteo.com/v1/search", "down", code = 503)
        route("wttr.in/北京", """{"current_condition":[{"temp_C":"4","humidity":"40","weatherDesc":[{"value":"Sunny"}]}]}""")
        val res = call("""{"http":{"url":"https://toy1.weather.com.cn/search?cityname={city}","format":"china_weather"}}""", """{"city":"北京"}""")
        assertEquals("北京当前Sunny，气温4℃，湿度40%（未获取到未来7天预报）", res.str("result"))
    }

    @Test
    fun hotspot() {
        route("top.example.com/hot", """{"data":[{"word":"新闻一","hot_value":"100","label":"热","url":"https://n/1","rank":1},{"x":1}]}""")
        val res = call("""{"http":{"url":"https://top.example.com/hot","format":"hotspot"}}""", "{}")
        assertEquals("hotspot", res.str("type"))
        assertEquals(listOf("新闻一"), res.results().map { it.str("title") })
    }

    @Test
    fun bingRssRanksItemsByTheQueryWords() {
        route("www.bing.com/search", """<rss><channel>
            <item><title>无关</title><description>别的</description><link>https://a</link><pubDate>d1</pubDate></item>
            <item><title>Kotlin 协程</title><description>入门 &amp; 实践</description><link>https://b</link><pubDate>d2</pubDate></item>
            <item><title>协程详解</title><description>Kotlin</description><link>https://c</link><pubDate>d3</pubDate></item>
            </channel></rss>""")
        val res = call("""{"http":{"url":"https://www.bing.com/search?q={query}&format=rss","format":"bing_rss"}}""", """{"query":"Kotlin 协程"}""")
        assertEquals("web", res.str("type"))
        assertEquals(listOf("https://b", "https://c"), res.results().map { it.str("url") })
        assertEquals("入门 & 实践", res.results()[0].str("text"))
    }

    @Test
    fun templatesFillParamsConfigAndTheProxyWithTheToken() {
        route("platform.example/api/plugin/http", """{"data":{"items":[{"title":"第一条"}]}}""")
        val rule = """{"http":{"url":"{proxy}https://api.example.com/q?w={query}&k={config.key}",
            "extract":{"t":"data.items[0].title"},"template":"标题：{t}{missing}"}}"""
        val res = call(rule, """{"query":"天 气"}""")
        assertEquals("标题：第一条", res.str("result"))
        val hit = hits.single()
        assertEquals("Bearer tok123", hit.auth)
        assertEquals("https://api.example.com/q?w=%E5%A4%A9+%E6%B0%94&k=K1", URLDecoder.decode(hit.query.removePrefix("url="), "UTF-8"))
    }

    @Test
    fun postRulesSendTheirMethodAndFilledBody() {
        route("api.example.com/ask", """{"answer":"好"}""")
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
        assertEquals(listOf("primary.example", "backup.example"), hits.map { it.host })
    }

    @Test
    fun loginGateRefusesBeforeAnyRequest() {
        route("top.example.com/hot", """{"data":[{"word":"a"}]}""")
        val res = call("""{"http":{"url":"https://top.example.com/hot","format":"hotspot"}}""", "{}", gate = false)
        assertEquals("false", res.str("ok"))
        assertEquals("请先登录并完成实名认证后使用功能插件", res.str("error"))
        assertTrue(hits.isEmpty())
    }
}
