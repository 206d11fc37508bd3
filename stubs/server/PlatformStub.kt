// Stand-in for the platform API (app/api/ApiClient.kt paths) on this machine: accounts, SMS codes
// (printed to the log), WeChat sign-in redirect, member levels, rebates, orders (always unpaid
// unless a test marks one paid), plugins and skills (the web plugins with their tool rules), gateway
// pairing, support chat, the plugin HTTP proxy, the hot list (stubs/server/data/hotspots.json by
// category), the update manifest and the 2D avatar's page (stubs/server/live2d/index.html). State
// lives in memory. Trial starts are refused.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object PlatformStub : StubRoute {
    class Account(val phone: String, var name: String, var password: String) {
        var tier = "free"
        var expireAt = 0L
        var verified = false
        var beeCoins = 0.0
        var balance = 0.0
        val purchased = mutableSetOf<String>()
        var gatewayBound = false
        val inviteCode = "INV" + phone.takeLast(4)
    }

    val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, String>()
    /** The last SMS code sent to each phone. */
    val smsCodes = ConcurrentHashMap<String, String>()
    /** Order id -> status; every order starts "unpaid". */
    val orders = ConcurrentHashMap<String, String>()
    /** Order id -> the account that placed it and the member level it buys. */
    private val orderLevels = ConcurrentHashMap<String, Pair<Account, JsonObject>>()
    /** Order id -> how many times its status was asked for. */
    val statusChecks = ConcurrentHashMap<String, Int>()
    /** The update manifest's version; null serves no update (404). */
    @Volatile var updateVersion: String? = null

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val dataDir = File("stubs/server/data")

    /** Test hook: a payment provider's confirmation of [orderId]; its account gets the order's tier for the level's days. */
    fun markPaid(orderId: String) {
        orders[orderId] = "paid"
        orderLevels[orderId]?.let { (a, level) ->
            a.tier = level["id"]!!.jsonPrimitive.content
            a.expireAt = System.currentTimeMillis() + level["days"]!!.jsonPrimitive.content.toLong() * 86_400_000L
        }
    }

    /** Test hook: the account's coins and verification as the platform holds them. */
    fun account(phone: String, name: String = "用户" + phone.takeLast(4), password: String = "secret123") =
        accounts.getOrPut(phone) { Account(phone, name, password) }

    fun tokenFor(phone: String): String = tokens.entries.firstOrNull { it.value == phone }?.key
        ?: ("tk_" + UUID.randomUUID().toString().replace("-", "")).also { tokens[it] = phone }

    override fun handle(ex: HttpExchange, host: String, path: String): Boolean {
        if (host != "acme.example" && host != StubServers.ip) return false
        if (!path.startsWith("/api/") && !path.startsWith("/wechat/") && path != "/live2d/index.html") return false
        val method = ex.requestMethod
        val body = if (method == "POST") StubServers.body(ex) else ""
        val req = runCatching { json.parseToJsonElement(body).jsonObject }.getOrDefault(JsonObject(emptyMap()))
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val me = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }?.let { accounts[it] }
        fun str(k: String) = req[k]?.jsonPrimitive?.contentOrNull.orEmpty()
        fun ok(o: JsonObject) = StubServers.send(ex, 200, o.toString())
        fun fail(code: Int, msg: String) = StubServers.send(ex, code, buildJsonObject { put("error", msg) }.toString())
        fun auth(a: Account) = ok(buildJsonObject { put("token", tokenFor(a.phone)); put("user", user(a)) })

        when {
            path == "/api/auth/sms/send" -> {
                val phone = str("phone")
                if (phone.length < 7) return true.also { fail(400, "手机号格式不正确") }
                val code = (100000 + (phone.hashCode() and 0x7fffffff) % 900000).toString()
                smsCodes[phone] = code
                println("[platform stub] SMS code for $phone (${str("purpose").ifBlank { "login" }}): $code")
                ok(buildJsonObject { put("ok", true) })
            }
            path == "/api/auth/register" -> {
                val phone = str("phone")
                when {
                    smsCodes[phone] == null || smsCodes[phone] != str("code") -> fail(400, "验证码错误")
                    accounts[phone] != null -> fail(409, "该手机号已注册")
                    else -> auth(account(phone, str("name").ifBlank { "用户" + phone.takeLast(4) }, str("password")))
                }
            }
            path == "/api/auth/login" -> {
                val a = accounts[str("phone")]
                if (a == null || a.password != str("password")) fail(401, "手机号或密码错误") else auth(a)
            }
            path == "/api/auth/sms/login" -> {
                val phone = str("phone")
                if (smsCodes[phone] == null || smsCodes[phone] != str("code")) fail(400, "验证码错误") else auth(account(phone))
            }
            path == "/api/auth/wechat/url" -> ok(buildJsonObject {
                put("url", "https://acme.example/wechat/authorize?redirect=" + java.net.URLEncoder.encode(query["redirect"] ?: "", "UTF-8") +
                    "&state=" + java.net.URLEncoder.encode(query["state"] ?: "", "UTF-8"))
            })
            path == "/wechat/authorize" -> {
                // A plain sign-in stand-in: signs in a WeChat account and redirects back with its token as the code.
                val a = account("wx" + (accounts.size + 1).toString().padStart(9, '0'), "微信用户")
                ex.responseHeaders.set("Location", (query["redirect"] ?: "acmeapp://wechat") + "?code=" + tokenFor(a.phone) +
                    "&state=" + java.net.URLEncoder.encode(query["state"] ?: "", "UTF-8"))
                ex.sendResponseHeaders(302, -1)
            }
            path == "/api/me" -> if (me == null) fail(401, "未登录") else ok(buildJsonObject { put("user", user(me)) })
            path == "/api/dashboard" -> ok(buildJsonObject {
                put("totalVolume", orders.size * 10.0); put("ongoing", orders.values.count { it == "unpaid" })
                put("done", orders.values.count { it == "paid" }); put("recruiting", 0); put("clients", accounts.size)
                put("engineers", 0); put("skills", plugins().size); put("escrowHeld", 0.0)
            })
            path == "/api/member/levels" -> ok(json.parseToJsonElement(File(dataDir, "member_levels.json").readText()).jsonObject)
            path == "/api/member/rebates" -> if (me == null) fail(401, "未登录") else ok(buildJsonObject {
                putJsonObject("rules") { put("enabled", true); put("threshold", 1); put("rewardType", "beeCoins") }
                putJsonArray("records") { }
                put("inviteCode", me.inviteCode); put("inviteCount", 0); put("beeCoins", me.beeCoins)
                put("coinsPending", 0.0); put("rebateEarned", 0.0); put("rebatePending", 0.0)
                put("rewarded", 0); put("totalMilestones", 3); put("eligible", 0); put("progress", "0/1")
            })
            path == "/api/orders" && method == "POST" -> {
                if (me == null) return true.also { fail(401, "未登录") }
                val level = json.parseToJsonElement(File(dataDir, "member_levels.json").readText()).jsonObject["levels"]!!.jsonArray
                    .map { it.jsonObject }.firstOrNull { it["id"]?.jsonPrimitive?.contentOrNull == str("tierId") }
                if (level == null) return true.also { fail(400, "未知的会员等级") }
                val id = "ord_" + (orders.size + 1)
                orders[id] = "unpaid"
                orderLevels[id] = me to level
                ok(buildJsonObject {
                    put("orderId", id); put("outTradeNo", "T" + System.currentTimeMillis()); put("amount", level["price"]!!)
                    putJsonObject("pay") {
                        if (str("provider") == "wechat") put("codeUrl", "weixin://wxpay/stub/$id")
                        else put("payUrl", "https://acme.example/pay/$id")
                    }
                })
            }
            path.startsWith("/api/orders/") -> {
                val id = URLDecoder.decode(path.removePrefix("/api/orders/"), "UTF-8")
                val status = orders[id]
                statusChecks.merge(id, 1, Int::plus)
                if (status == null) fail(404, "订单不存在") else ok(buildJsonObject { put("orderId", id); put("status", status) })
            }
            path == "/api/plugins" -> ok(buildJsonObject { put("plugins", kotlinx.serialization.json.JsonArray(plugins())) })
            path.startsWith("/api/plugins/") && path.endsWith("/manifest") -> {
                val id = URLDecoder.decode(path.removePrefix("/api/plugins/").removeSuffix("/manifest"), "UTF-8")
                val p = plugins().firstOrNull { it["id"]?.jsonPrimitive?.contentOrNull == id }
                if (p == null) fail(404, "插件不存在") else ok(p)
            }
            path == "/api/skills" -> ok(buildJsonObject {
                put("skills", kotlinx.serialization.json.JsonArray(plugins().filter { it["official"]?.jsonPrimitive?.contentOrNull == "true" }))
            })
            path == "/api/me/skills" -> if (me == null) fail(401, "未登录") else ok(buildJsonObject {
                putJsonArray("purchased") { me.purchased.forEach { add(buildJsonObject { put("id", it) }) } }
            })
            path.startsWith("/api/skills/") && path.endsWith("/buy") -> {
                val id = path.removePrefix("/api/skills/").removeSuffix("/buy")
                val price = plugins().firstOrNull { it["id"]?.jsonPrimitive?.contentOrNull == id }
                    ?.get("price")?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
                when {
                    me == null -> fail(401, "未登录")
                    price == null -> fail(404, "技能不存在")
                    id in me.purchased -> ok(buildJsonObject { put("ok", true); put("owned", true) })
                    req["payCoin"]?.jsonPrimitive?.contentOrNull != "true" -> fail(402, "请使用蜂币购买")
                    me.beeCoins < price -> fail(402, "蜂币不足")
                    else -> { me.beeCoins -= price; me.purchased += id; ok(buildJsonObject { put("ok", true); put("beeCoins", me.beeCoins) }) }
                }
            }
            path.startsWith("/api/skills/") && path.endsWith("/download") -> {
                val id = path.removePrefix("/api/skills/").removeSuffix("/download")
                when {
                    me == null -> fail(401, "未登录")
                    id !in me.purchased -> fail(403, "未购买")
                    else -> {
                        val zip = pack(id) ?: return true.also { fail(404, "技能包不存在") }
                        ex.responseHeaders.set("Content-Type", "application/zip")
                        ex.sendResponseHeaders(200, zip.size.toLong())
                        ex.responseBody.use { it.write(zip) }
                    }
                }
            }
            path == "/api/gateway/pairing-code" -> if (me == null) fail(401, "未登录") else
                ok(buildJsonObject { put("code", me.phone.takeLast(6).reversed()) })
            path == "/api/gateway/status" -> if (me == null) fail(401, "未登录") else ok(buildJsonObject {
                put("bound", me.gatewayBound); put("status", if (me.gatewayBound) "bound" else "unbound")
                put("authorized", me.gatewayBound); put("deviceCount", if (me.gatewayBound) 1 else 0)
                put("message", if (me.gatewayBound) "已绑定" else "尚未绑定米家")
            })
            path == "/api/chat" -> ok(buildJsonObject { put("reply", "客服已收到：" + str("text")) })
            path == "/api/app/trial/start" -> fail(403, "试用需由平台开通，当前设备未获授权")
            path == "/api/plugin/http" -> {
                if (me == null) return true.also { fail(401, "未登录") }
                val target = query["url"] ?: return true.also { fail(400, "缺少 url") }
                val text = runCatching { URI(target).toURL().readText() }.getOrElse { return true.also { fail(502, "上游请求失败") } }
                StubServers.send(ex, 200, text, "text/plain; charset=utf-8")
            }
            path == "/api/hotspots" -> {
                // The hot list of a category (0 when unknown), as a hot-list source answers it.
                val cats = json.parseToJsonElement(File(dataDir, "hotspots.json").readText()).jsonObject["categories"]!!.jsonObject
                ok(buildJsonObject { put("data", cats[query["category"]] ?: cats["0"]!!) })
            }
            path == "/api/update" -> {
                val v = updateVersion ?: return true.also { fail(404, "no update") }
                ok(buildJsonObject {
                    put("version", v); put("downloadUrl", "https://acme.example/download/app-$v.apk")
                    put("releaseNotes", "版本 $v"); put("fileSizeBytes", 1024)
                })
            }
            path == "/live2d/index.html" -> StubServers.send(ex, 200, File("stubs/server/live2d/index.html").readText(), "text/html; charset=utf-8")
            else -> return false
        }
        return true
    }

    private fun user(a: Account) = buildJsonObject {
        put("name", a.name); put("role", "client"); put("phone", a.phone)
        putJsonObject("member") {
            put("tier", a.tier); put("balance", a.balance); put("verified", a.verified)
            put("inviteCode", a.inviteCode); put("expireAt", a.expireAt); put("beeCoins", a.beeCoins); put("coinsPending", 0.0)
        }
    }

    /** The official companion packs as zips: a skin (manifest label + image) or a role (name + persona). */
    private fun pack(id: String): ByteArray? {
        val manifest = when (id) {
            "pack_energy" -> buildJsonObject { put("label", "能量机甲") }
            "pack_xiaoai" -> buildJsonObject { put("name", "小爱"); put("persona", "你是「小爱」，活泼贴心的伴侣。"); put("theme", "#FF7AB6") }
            else -> return null
        }
        val out = java.io.ByteArrayOutputStream()
        java.util.zip.ZipOutputStream(out).use { z ->
            z.putNextEntry(java.util.zip.ZipEntry("manifest.json")); z.write(manifest.toString().toByteArray()); z.closeEntry()
            z.putNextEntry(java.util.zip.ZipEntry(if (id == "pack_energy") "skin.png" else "avatar.png")); z.write(PNG); z.closeEntry()
        }
        return out.toByteArray()
    }

    /** A 1x1 PNG. */
    private val PNG = java.util.Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8/5+hHgAHggJ/PchI7wAAAABJRU5ErkJggg==")

    /** The plugin list; a plugin's tool rule (`code`, an object in the data file) is served as the manifest's code text. */
    private fun plugins(): List<JsonObject> =
        json.parseToJsonElement(File(dataDir, "plugins.json").readText()).jsonObject["plugins"]!!.jsonArray.map { el ->
            val p = el.jsonObject
            val code = p["code"] as? JsonObject ?: return@map p
            JsonObject(p + ("code" to kotlinx.serialization.json.JsonPrimitive(code.toString())))
        }
}
