/*
 * Wraps the platform's HTTP endpoints for sign-in, profile, plugin catalogue, membership, rebates,
 * orders, chat, trial and gateway pairing, and turns their JSON replies into app models. Every
 * request builds its URL from getBaseUrl, which reads the stored base URL and may rewrite it, so
 * the key-value store is shared state read on each call. The sign-in paths go through
 * handleAuthResponse or getProfile and leave a token under platform_token; getAuthorized,
 * postAuthorized and buySkill read that token for a Bearer header, so they need a prior sign-in.
 * Parsing is lenient: most missing or unparseable fields become defaults instead of failures.
 */
package app.api

import api.LlmClient2
import app.io.fetchText
import app.member.AccountSnapshot
import app.member.FriendRecord
import app.member.MemberLevel
import app.member.RebateRules
import app.skill.SkillConfigItem
import app.skill.SkillManifest
import app.skill.SkillPluginIds
import app.store.KeyValueStore
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Holds no state of its own beyond the injected client and store; the token, base URL, device id
 * and sign-in state all live in the store, so several instances over one store share them.
 */
class ApiClient(
    private val http: LlmClient2,
    val store: KeyValueStore
) {
    /**
     * ignoreUnknownKeys lets replies carry fields the parsers never read, and isLenient accepts
     * loosely formatted JSON instead of failing the call.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val jsonMediaType = "application/json"

    suspend fun getPlatformToken(): String? = store.get("platform_token")
    /**
     * A blank stored token counts as signed out here, while getPlatformToken returns the raw
     * value, so only a missing key makes the authorized helpers return early.
     */
    suspend fun isLoggedIn(): Boolean = !store.get("platform_token").isNullOrBlank()

    // A stored base URL that points at a development or local host is replaced by the default one.
    suspend fun getBaseUrl(): String {
        // Returned whenever nothing usable is stored, and written back to the store when a stored
        // value is replaced.
        val trusted = "https://acme.example"
        val stored = store.get("platform_base_url")?.trim().orEmpty()
        if (stored.isBlank()) return trusted

        val trustedHost = trusted.startsWith("https://acme.example") &&
            (stored.contains("203.0.113.2") || stored.contains("192.168.") ||
                stored.contains("127.0.0.1") || stored.contains("localhost"))
        if (trustedHost) {
            store.put("platform_base_url", trusted)
            return trusted
        }

        val isLocal = stored.contains("192.168.") || stored.contains("127.0.0.1") ||
            stored.contains("10.0.2.2") || stored.contains("172.16.") || stored.contains("localhost")
        if (isLocal && trusted.startsWith("https://") && !trusted.contains("localhost")) {
            store.put("platform_base_url", trusted)
            return trusted
        }
        return stored
    }

    /**
     * Unauthenticated GET: no Authorization header is sent even when a token is stored. The path
     * is appended as-is, so paths start with a slash.
     */
    private suspend fun sendRequest(path: String): Result<String> {
        val url = getBaseUrl() + path
        return fetchText(http, url)
    }

    /**
     * Unauthenticated JSON POST; the token-carrying variant is postAuthorized.
     */
    private suspend fun postJson(path: String, body: String): Result<String> {
        val url = getBaseUrl() + path
        val headers = mapOf("Content-Type" to jsonMediaType)
        return http.post(url, headers, body)
    }

    suspend fun loginWithPassword(phone: String, password: String): Result<LoginResult> {
        val body = buildJsonObject {
            put("phone", phone)
            put("password", password)
        }.toString()
        // A transport failure passes through handleAuthResponse unchanged, and a token is stored
        // only when the reply also parses.
        return postJson("/api/auth/login", body).let { result -> handleAuthResponse(result) }
    }

    suspend fun loginWithSms(phone: String, code: String): Result<LoginResult> {
        val body = buildJsonObject {
            put("phone", phone)
            put("code", code)
        }.toString()
        return postJson("/api/auth/sms/login", body).let { result -> handleAuthResponse(result) }
    }

    suspend fun sendSmsCode(phone: String, purpose: String? = null): Result<Unit> {
        val body = buildJsonObject {
            put("phone", phone)
            if (!purpose.isNullOrBlank()) put("purpose", purpose)
        }.toString()
        // The reply body is discarded; only success or the request's failure is reported.
        return postJson("/api/auth/sms/send", body).map { }
    }

    /**
     * Name, phone and code are trimmed but the password is sent exactly as typed, so surrounding
     * spaces stay part of it.
     */
    suspend fun register(name: String, phone: String, password: String, code: String): Result<LoginResult> {
        val body = buildJsonObject {
            put("name", name.trim())
            put("phone", phone.trim())
            put("password", password)
            put("code", code.trim())
        }.toString()
        return postJson("/api/auth/register", body).let { result -> handleAuthResponse(result) }
    }

    suspend fun getWechatLoginUrl(): Result<String> {
        val redirect = URLEncoder.encode("acmeapp://wechat", "UTF-8")
        // The sign-in page hands this state back with the code; MainActivity exchanges only a code that carries it.
        val state = UUID.randomUUID().toString().also { store.put("wechat_state", it) }
        val r = sendRequest("/api/auth/wechat/url?redirect=$redirect&state=$state")
        // A reply that is not a JSON object, or one without a url string, becomes a failure
        // through mapCatching.
        return r.mapCatching { json.parseToJsonElement(it).jsonObject["url"]?.jsonPrimitive?.contentOrNull
            ?: throw IOException("微信登录地址为空") }
    }

    /**
     * The trimmed code is used directly as the platform token and checked by calling /api/me; any
     * earlier token under the same key is overwritten first.
     */
    suspend fun loginWithWechat(code: String): Result<LoginResult> {
        val pendingToken = code.trim()
        if (pendingToken.isBlank()) {
            return Result.failure(IOException("微信登录未拿到凭证"))
        }
        store.put("platform_token", pendingToken)
        // On a failed profile check the token is removed so isLoggedIn goes back to false; on
        // success it stays and the parsed user is returned.
        return getProfile().onFailure {
            store.remove("platform_token")
        }
    }

    /**
     * getOrThrow rethrows a failed request so runCatching reports it unchanged. The token is saved
     * only after both token and user parse, so a reply with a token but no user object leaves the
     * store untouched.
     */
    private suspend fun handleAuthResponse(r: Result<String>): Result<LoginResult> = runCatching {
        val resp = r.getOrThrow()
        val obj = json.parseToJsonElement(resp).jsonObject
        val token = obj["token"]?.jsonPrimitive?.contentOrNull
            ?: throw IOException("登录失败")
        val userObj = obj["user"]?.jsonObject
        val info = parseUserInfo(userObj) ?: throw IOException("用户信息解析失败")
        store.put("platform_token", token)
        info
    }

    suspend fun getProfile(): Result<LoginResult> {
        // getAuthorized returns null both when no token is stored and when the request fails, so
        // both cases give the same failure here.
        val resp = getAuthorized("/api/me") ?: return Result.failure(IOException("未登录平台"))
        val obj = runCatching { json.parseToJsonElement(resp).jsonObject }.getOrNull()
            ?: return Result.failure(IOException("平台响应解析失败"))
        // parseUserInfo returns null only for a missing user object; a present but empty one still
        // yields a result with defaults.
        val info = parseUserInfo(obj["user"]?.jsonObject) ?: return Result.failure(IOException("用户信息解析失败"))
        return Result.success(info)
    }

    suspend fun getDashboard(): Result<DashboardStats> {
        val r = sendRequest("/api/dashboard")
        return r.mapCatching { resp ->
            val obj = json.parseToJsonElement(resp).jsonObject
            // Each number is read as primitive content and then parsed, so values sent as JSON
            // numbers or as numeric strings both work; absent or unparseable ones become zero,
            // e.g. "12.5" gives 12.5 and "abc" gives 0.0.
            DashboardStats(
                totalVolume = obj["totalVolume"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0,
                ongoing = obj["ongoing"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0,
                done = obj["done"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0,
                recruiting = obj["recruiting"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0,
                clients = obj["clients"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0,
                engineers = obj["engineers"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0,
                skills = obj["skills"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0,
                escrowHeld = obj["escrowHeld"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0
            )
        }
    }

    suspend fun getMemberLevels(): Result<List<MemberLevel>> {
        val r = sendRequest("/api/member/levels")
        return r.mapCatching { resp ->
            val obj = json.parseToJsonElement(resp).jsonObject
            // A reply without a levels array is a success with an empty list, not a failure.
            val levels = obj["levels"]?.jsonArray ?: return@mapCatching emptyList()
            levels.mapNotNull { el ->
                val o = el.jsonObject
                // Entries without an id are skipped; other fields fall back to defaults.
                val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val days = o["days"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
                // The name defaults to the id, and the label is built from days: 30 gives "30 天",
                // while 0 or a missing value gives an empty label.
                MemberLevel(
                    id,
                    o["name"]?.jsonPrimitive?.contentOrNull ?: id,
                    o["price"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0,
                    days,
                    if (days > 0) "$days 天" else ""
                )
            }
        }
    }

    suspend fun getPlugins(): Result<List<SkillManifest>> {
        val r = sendRequest("/api/plugins")
        return r.mapCatching { resp ->
            val obj = json.parseToJsonElement(resp).jsonObject
            val list = obj["plugins"]?.jsonArray ?: return@mapCatching emptyList()
            list.mapNotNull { el ->
                val o = el.jsonObject
                // manifestId is preferred over id; an entry with neither is dropped.
                val rawId = o["manifestId"]?.jsonPrimitive?.contentOrNull ?: o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                // The raw id is passed through SkillPluginIds.resolveName before it becomes the
                // manifest id.
                val id = SkillPluginIds.resolveName(rawId)
                SkillManifest(
                    id = id,
                    name = o["name"]?.jsonPrimitive?.contentOrNull ?: "",
                    description = o["description"]?.jsonPrimitive?.contentOrNull ?: "",
                    version = o["version"]?.jsonPrimitive?.contentOrNull ?: "1.0.0",
                    price = o["price"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0,
                    author = o["author"]?.jsonPrimitive?.contentOrNull ?: "Acme 官方",
                    category = o["category"]?.jsonPrimitive?.contentOrNull ?: "工具",
                    permissions = o["permissions"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
                    config = o["config"]?.jsonArray?.mapNotNull { cel ->
                        val c = runCatching { cel.jsonObject }.getOrNull() ?: return@mapNotNull null
                        // Config entries that are not JSON objects were already skipped above, so
                        // one malformed entry does not fail the whole list; missing keys default
                        // to empty strings and type to "text".
                        SkillConfigItem(
                            c["key"]?.jsonPrimitive?.contentOrNull ?: "",
                            c["label"]?.jsonPrimitive?.contentOrNull ?: "",
                            c["type"]?.jsonPrimitive?.contentOrNull ?: "text",
                            c["default"]?.jsonPrimitive?.contentOrNull ?: "",
                            c["options"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
                        )
                    } ?: emptyList(),
                    code = o["code"]?.jsonPrimitive?.contentOrNull ?: "",
                    routingKeywords = o["routingKeywords"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
                    maxAssetBytes = o["maxAssetBytes"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 67108864L
                )
            }
        }
    }

    /**
     * Returns a plain set rather than a Result: no token, a failed request or an unparseable reply
     * all give an empty set, the same as having bought nothing.
     */
    suspend fun getMyPluginIds(): Set<String> {
        val resp = getAuthorized("/api/me/skills") ?: return emptySet()
        return runCatching {
            val obj = json.parseToJsonElement(resp).jsonObject
            // Both id and pluginId are collected from each entry and merged, e.g.
            // [{"id":"a","pluginId":"b"},{"id":"a"}] gives {"a","b"}.
            val arr = obj["purchased"]?.jsonArray ?: return@runCatching emptySet<String>()
            (arr.mapNotNull { it.jsonObject["id"]?.jsonPrimitive?.contentOrNull } +
            arr.mapNotNull { it.jsonObject["pluginId"]?.jsonPrimitive?.contentOrNull }).toSet()
        }.getOrDefault(emptySet())
    }

    suspend fun getAccountData(): Result<AccountSnapshot> {
        // Needs a stored token; the request is sent with it through getAuthorized.
        val resp = getAuthorized("/api/member/rebates") ?: return Result.failure(IOException("未登录平台"))
        return runCatching {
            val obj = json.parseToJsonElement(resp).jsonObject
            val rulesObj = obj["rules"]?.jsonObject
            // Missing rules default to enabled with a threshold of 1; toBooleanStrictOrNull
            // accepts only exactly "true" or "false", so "TRUE" also falls back to true.
            val rules = RebateRules(
                enabled = rulesObj?.get("enabled")?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: true,
                threshold = rulesObj?.get("threshold")?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 1,
                rewardType = rulesObj?.get("rewardType")?.jsonPrimitive?.contentOrNull ?: "beeCoins",
                rewardValue = rulesObj?.get("rewardValue")?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0,
                membershipDays = rulesObj?.get("membershipDays")?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0,
                customLabel = rulesObj?.get("customLabel")?.jsonPrimitive?.contentOrNull ?: ""
            )
            // The note field fills both name and plugins; settled maps to purchased and defaults
            // to false.
            val records = obj["records"]?.jsonArray?.map { el ->
                val r = el.jsonObject
                FriendRecord(
                    id = r["id"]?.jsonPrimitive?.contentOrNull ?: "",
                    name = r["note"]?.jsonPrimitive?.contentOrNull ?: "推荐奖励",
                    date = r["time"]?.jsonPrimitive?.contentOrNull ?: "",
                    amount = r["amount"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0,
                    plugins = r["note"]?.jsonPrimitive?.contentOrNull ?: "",
                    purchased = r["settled"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false
                )
            } ?: emptyList()

            AccountSnapshot(
                inviteCode = obj["inviteCode"]?.jsonPrimitive?.contentOrNull ?: "",
                inviteCount = obj["inviteCount"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0,
                beeCoins = obj["beeCoins"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0,
                coinsPending = obj["coinsPending"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0,
                rebateEarned = obj["rebateEarned"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0,
                rebatePending = obj["rebatePending"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0,
                rewarded = obj["rewarded"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0,
                totalMilestones = obj["totalMilestones"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0,
                eligible = obj["eligible"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0,
                progress = obj["progress"]?.jsonPrimitive?.contentOrNull ?: "",
                rules = rules,
                records = records
            )
        }
    }

    suspend fun chat(text: String, history: List<Pair<String, String>>): Result<String> {
        // The body is assembled by hand; JsonPrimitive renders each value as a quoted, escaped
        // JSON string, so quotes or newlines in messages keep the body valid. Example: history
        // [("user","hi")] gives {"text":"…","history":[{"role":"user","content":"hi"}]}.
        val body = """{"text":${JsonPrimitive(text)},"history":[${history.joinToString(",") { (role, content) ->
            """{"role":${JsonPrimitive(role)},"content":${JsonPrimitive(content)}}"""
        }}]}"""
        // Sent without a token. A reply with no reply field is a success with an empty string.
        return postJson("/api/chat", body).mapCatching { resp ->
            json.parseToJsonElement(resp).jsonObject["reply"]?.jsonPrimitive?.contentOrNull ?: ""
        }
    }

    suspend fun getGatewayStatus(): Result<GatewayStatus> {
        // Needs a stored token; status defaults to "unbound" and the flags to false when absent.
        val resp = getAuthorized("/api/gateway/status") ?: return Result.failure(IOException("请先登录平台账号"))
        return runCatching {
            val obj = json.parseToJsonElement(resp).jsonObject
            GatewayStatus(
                bound = obj["bound"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false,
                status = obj["status"]?.jsonPrimitive?.contentOrNull ?: "unbound",
                authorized = obj["authorized"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false,
                deviceCount = obj["deviceCount"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0,
                message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
            )
        }
    }

    suspend fun getPairingCode(): Result<String> {
        // Authorized POST with an empty object body; a reply without a code becomes a failure.
        val r = postAuthorized("/api/gateway/pairing-code", "{}")
        return r.mapCatching { resp ->
            json.parseToJsonElement(resp).jsonObject["code"]?.jsonPrimitive?.contentOrNull
                ?: throw IOException("米家绑定码获取失败")
        }
    }

    suspend fun createOrder(tierId: String, provider: String): Result<PaymentInfo> {
        val body = buildJsonObject {
            put("tierId", tierId)
            put("provider", provider)
            // tradeType is "native" only for the provider "wechat"; every other provider gets
            // "page".
            put("tradeType", if (provider == "wechat") "native" else "page")
        }.toString()
        return postAuthorized("/api/orders", body).mapCatching { resp ->
            val obj = json.parseToJsonElement(resp).jsonObject
            val pay = obj["pay"]?.jsonObject
            // Uses codeUrl for "wechat" and payUrl otherwise; either missing gives an empty
            // payContent rather than a failure.
            val payContent = if (provider == "wechat") pay?.get("codeUrl")?.jsonPrimitive?.contentOrNull ?: "" else pay?.get("payUrl")?.jsonPrimitive?.contentOrNull ?: ""
            PaymentInfo(
                orderId = obj["orderId"]?.jsonPrimitive?.contentOrNull ?: "",
                outTradeNo = obj["outTradeNo"]?.jsonPrimitive?.contentOrNull ?: "",
                provider = provider,
                payContent = payContent,
                amount = obj["amount"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0
            )
        }
    }

    suspend fun getOrderStatus(orderId: String): Result<String> {
        // The order id is URL-encoded so characters such as slashes or spaces stay inside one path
        // segment; this GET carries no token.
        val r = sendRequest("/api/orders/${URLEncoder.encode(orderId, "UTF-8")}")
        return r.mapCatching { resp -> json.parseToJsonElement(resp).jsonObject["status"]?.jsonPrimitive?.contentOrNull ?: "unknown" }
    }

    /**
     * Builds its own authorized POST instead of using postAuthorized, trimming trailing slashes
     * from the base URL first; a missing token throws and runCatching turns it into a failure.
     */
    suspend fun buySkill(pluginId: String, payCoin: Boolean): Result<String> = runCatching {
        val base = getBaseUrl().trimEnd('/')
        val token = getPlatformToken() ?: throw IllegalStateException("未登录")
        val r = http.post(
            "$base/api/skills/$pluginId/buy",
            mapOf("Authorization" to "Bearer $token", "Content-Type" to jsonMediaType),
            buildJsonObject { put("payCoin", payCoin) }.toString()
        )
        val out = r.getOrThrow()
        // A reply that carries a non-blank error field becomes a failure with that text; a reply
        // that is not a JSON object is returned as raw text.
        val err = runCatching { json.parseToJsonElement(out).jsonObject["error"]?.jsonPrimitive?.contentOrNull }.getOrNull()
        if (!err.isNullOrBlank()) throw IllegalStateException(err)
        out
    }

    /**
     * Generated once and persisted, so later calls return the same id; a blank or whitespace-only
     * stored value is replaced with a new one.
     */
    suspend fun getDeviceId(): String {
        var id = store.get("platform_device_id")?.trim().orEmpty()
        if (id.isNotBlank()) return id
        id = UUID.randomUUID().toString()
        store.put("platform_device_id", id)
        return id
    }

    suspend fun startTrial(deviceId: String): Result<TrialInfo> {
        val body = buildJsonObject { put("deviceId", deviceId) }.toString()
        val r = postJson("/api/app/trial/start", body)
        return r.mapCatching { resp ->
            val obj = json.parseToJsonElement(resp).jsonObject
            // JSON null values are dropped; a non-primitive value makes jsonPrimitive throw, which
            // fails the whole call through mapCatching.
            val config = obj["config"]?.jsonObject?.entries?.mapNotNull { (k, v) ->
                val s = v.jsonPrimitive.contentOrNull ?: return@mapNotNull null
                k to s
            }?.toMap() ?: emptyMap()
            val token = obj["trialToken"]?.jsonPrimitive?.contentOrNull ?: ""
            val expiresAt = obj["expiresAt"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L
            // A blank token or an expiresAt of zero or below, for example "0", is treated as an
            // unusable trial and reported as a failure.
            if (token.isBlank() || expiresAt <= 0L) throw IOException("试用授权解析失败")
            TrialInfo(token, expiresAt, config)
        }
    }

    /**
     * The request's own error is discarded by getOrNull, so callers see only null for both a
     * missing token and a failed request.
     */
    suspend fun getAuthorized(path: String): String? {
        val token = getPlatformToken() ?: return null
        val url = getBaseUrl() + path
        val headers = mapOf("Authorization" to "Bearer $token")
        return http.get(url, headers).getOrNull()
    }

    private suspend fun postAuthorized(path: String, body: String): Result<String> {
        val token = getPlatformToken() ?: return Result.failure(IOException("未登录平台"))
        val url = getBaseUrl() + path
        val headers = mapOf(
            "Content-Type" to jsonMediaType,
            "Authorization" to "Bearer $token"
        )
        return http.post(url, headers, body)
    }

    companion object {
        /**
         * Returns null only for a null object; any other object, even an empty one, yields a
         * result with name "", role "client" and tier "free". beeCoins falls back to rebateEarned
         * and coinsPending to rebatePending, e.g. member {"rebateEarned":"5"} without beeCoins
         * gives beeCoins 5.0.
         */
        fun parseUserInfo(obj: JsonObject?): LoginResult? {
            if (obj == null) return null
            val member = obj["member"]?.jsonObject
            return LoginResult(
                name = obj["name"]?.jsonPrimitive?.contentOrNull ?: "",
                role = obj["role"]?.jsonPrimitive?.contentOrNull ?: "client",
                account = Account(
                    tier = member?.get("tier")?.jsonPrimitive?.contentOrNull ?: "free",
                    balance = member?.get("balance")?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0,
                    verified = member?.get("verified")?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false,
                    inviteCode = member?.get("inviteCode")?.jsonPrimitive?.contentOrNull ?: "",
                    expireAt = member?.get("expireAt")?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L,
                    beeCoins = member?.get("beeCoins")?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
                        ?: member?.get("rebateEarned")?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
                        ?: 0.0,
                    coinsPending = member?.get("coinsPending")?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
                        ?: member?.get("rebatePending")?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
                        ?: 0.0
                )
            )
        }
    }
}
