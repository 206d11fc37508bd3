package app.assistant

import api.LlmClient2
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class HttpTool(
    val httpClient: LlmClient2,
    val baseUrl: String,
) : BridgeClient {

    val json = Json { ignoreUnknownKeys = true }

    // Any failure of the request, including a timeout, yields null.
    override suspend fun getPlayUrl(
        endpoint: String,
        method: String,
        headers: Map<String, String>?,
        body: String?,
        withTimeout: Boolean,
        timeoutMs: Long,
    ): String? {
        return try {
            if (withTimeout) {
                kotlinx.coroutines.withTimeout(timeoutMs) {
                    httpClient.get(endpoint, headers).getOrNull()
                }
            } else {
                httpClient.get(endpoint, headers).getOrNull()
            }
        } catch (e: Exception) {
            null
        }
    }

    override suspend fun getDownloadUrl(epId: String, headers: Map<String, String>): String {
        val out = try {
            kotlinx.coroutines.withTimeout(8_000L) {
                httpClient.get(
                    "$baseUrl/pgc/player/web/playurl?ep_id=$epId&fnver=0&fnval=80",
                    headers
                ).getOrNull()
            }
        } catch (t: Throwable) {
            // Catching Throwable also covers the timeout, so any failure gives an empty string.
            null
        } ?: return ""

        return try {
            val root = json.parseToJsonElement(out).jsonObject
            // The "result" object is preferred, and "data" is used only when "result" is absent.
            val result = root["result"]?.jsonObject ?: root["data"]?.jsonObject ?: return ""
            val durls = result["durl"]?.jsonArray
            // The first "durl" entry is tried before "durls", and the result is empty if neither
            // gives a url.
            durls?.firstOrNull()?.jsonObject?.get("url")?.jsonPrimitive?.contentOrNull
                ?: result["durls"]?.jsonArray?.firstOrNull()?.jsonObject?.get("url")?.jsonPrimitive?.contentOrNull
                ?: ""
        } catch (t: Throwable) {
            ""
        }
    }

    // Looks up the cid first, then requests the play URL for that cid.
    override suspend fun getSongUrl(bvid: String, headers: Map<String, String>): String {
        val pageList = try {
            kotlinx.coroutines.withTimeout(8_000L) {
                httpClient.get(
                    "$baseUrl/x/web-interface/view?bvid=$bvid",
                    headers
                ).getOrNull()
            }
        } catch (t: Throwable) {
            null
        } ?: return ""

        // A numeric cid comes back as its text, such as "123".
        val cidValue = try {
            json.parseToJsonElement(pageList).jsonObject["data"]?.jsonObject
                ?.get("cid")?.jsonPrimitive?.contentOrNull
        } catch (t: Throwable) {
            null
        } ?: return ""

        if (cidValue.isBlank()) return ""

        val body = try {
            kotlinx.coroutines.withTimeout(8_000L) {
                httpClient.get(
                    "https://api.bilibili.com/x/video/playurl?bvid=$bvid&cid=$cidValue&fnval=80",
                    headers
                ).getOrNull()
            }
        } catch (t: Throwable) {
            null
        } ?: return ""

        return try {
            json.parseToJsonElement(body).jsonObject["data"]?.jsonObject
                ?.get("durl")?.jsonArray?.firstOrNull()
                ?.jsonObject?.get("url")?.jsonPrimitive?.contentOrNull ?: ""
        } catch (t: Throwable) {
            ""
        }
    }

    override suspend fun getSongUrls(ids: ArrayList<String>, headers: Map<String, String>): Map<String, String> {
        val empty = emptyMap<String, String>()
        if (ids.isEmpty()) return empty
        // The ids are joined as a bracketed list and then URL-encoded, so ids 1 and 2 become
        // "[1,2]" and are sent as "%5B1%2C2%5D".
        val encoded = java.net.URLEncoder.encode("[" + ids.joinToString(",") + "]", "UTF-8")
        // This is the only request here with no timeout around it.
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
                // Entries missing an id or a url, or holding JSON null there, are left out of the
                // map rather than failing the whole batch.
                val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                val url = o["url"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                result += Pair(id, Helpers.normalizeUrl(url))
            }
            // If an id appears twice in the response, the later entry's URL wins.
            result.toMap()
        } catch (t: Throwable) {
            empty
        }
    }
}
