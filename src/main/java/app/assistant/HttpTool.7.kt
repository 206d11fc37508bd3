package app.assistant

import java.net.URLEncoder
import java.util.regex.Pattern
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
    private val getHostUrl: () -> String,
    private val getStorageValueFunc: () -> Map<String, String>,
    private val setStorageValueFunc: (Map<String, String>) -> Unit
) : Tool {
    private val json = Json { ignoreUnknownKeys = true }



    private suspend fun buildSearchResult(
        searchBody: String,
        headers: Map<String, String>
    ): String {
        // Any parse or lookup failure yields an empty music result instead of throwing.
        return try {
            val root = json.parseToJsonElement(searchBody).jsonObject
            // A missing result or songs field gives an empty list. Songs without a duration count
            // as 0 and are dropped.
            val songs = root["result"]?.jsonObject?.get("songs")?.jsonArray ?: emptyList()
            // 过滤 duration < 150000ms（2.5 分钟）的歌曲
            val filtered = songs
                .filter { (it.jsonObject["duration"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L) >= 150_000L }
                .take(12)
            if (filtered.isEmpty()) {
                return """{"type":"music","results":[]}"""
            }
            val ids = filtered.mapNotNull { it.jsonObject["id"]?.jsonPrimitive?.contentOrNull }
            val urlMap = getSongUrls(ids, headers)
            // This is an error object with ok=false, not an empty list, when no song URL could be
            // fetched.
            if (urlMap.isEmpty()) {
                return """{"ok":false,"error":"音乐源不可达或无可用直链"}"""
            }

            val finalList = filtered.mapNotNull { s ->
                val obj = s.jsonObject
                val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val rawUrl = urlMap[id] ?: ""
                if (rawUrl.isBlank()) return@mapNotNull null
                buildJsonObject {
                    put("title", obj["name"]?.jsonPrimitive?.contentOrNull ?: "")
                    put("artist", obj["artists"]?.jsonArray
                        ?.mapNotNull { it.jsonObject["name"]?.jsonPrimitive?.contentOrNull }
                        ?.joinToString("/") ?: "")
                    put("album", obj["album"]?.jsonObject?.get("name")?.jsonPrimitive?.contentOrNull ?: "")
                    put("url", toUrl(rawUrl))
                    put("cover", obj["album"]?.jsonObject?.get("picUrl")?.jsonPrimitive?.contentOrNull ?: "")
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

    private fun isResultFailed(body: String): Boolean {
        return try {
            val root = json.parseToJsonElement(body).jsonObject
            // contentOrNull turns both JSON false and the string "false" into "false". An
            // unparseable body counts as not failed.
            root["ok"]?.jsonPrimitive?.contentOrNull == "false"
        } catch (_: Throwable) { false }
    }

    private fun resolveParam(ph: String, skillId: String, args: JsonObject): String {
        // Values from args win, then the matching param's default from config, else "".
        val v = when {
            ph.startsWith("config.") -> getStorageValueFunc()[ph.substringAfter("config.")] ?: ""
            else -> args[ph]?.jsonPrimitive?.contentOrNull
                ?: config["params"]?.jsonArray?.find { it.jsonObject["key"]?.jsonPrimitive?.contentOrNull == ph }
                    ?.jsonObject?.get("default")?.jsonPrimitive?.contentOrNull ?: ""
        }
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
                    while (true) {
                        val next = noiseRegex.matcher(cleaned).replaceAll("").trim()
                        // Repeat until nothing changes, because noise words separated by spaces
                        // only reach the start after the previous word is removed and trimmed.
                        if (next == cleaned) break
                        if (next.length <= 0) {
                            cleaned = next
                            break
                        }
                        cleaned = next
                    }
                    // Leading single verbs are stripped only from queries of at least 6
                    // characters, so short titles that start with one of these characters stay
                    // whole.
                    if (cleaned.length >= 6) {
                        val startWord = Pattern.compile("^(?:放|搜|听|找|点|唱|播|来)").matcher(cleaned).replaceAll("").trim()
                        cleaned = startWord
                    }
                    var trimmed = Pattern.compile("(?:这首歌|那首歌|歌曲|音乐|一首歌|一首)$").matcher(cleaned).replaceAll("").trim()
                    cleaned = trimmed
                    val strippedPunct = Pattern.compile("[，。！？、,.!?\\s]+$").matcher(cleaned).replaceAll("").trim()
                    cleaned = strippedPunct
                    // If stripping leaves nothing or only a command word, the original trimmed
                    // query is kept. Example: "帮我播放晴天这首歌" becomes "晴天这首歌", then "晴天".
                    if (cleaned.isBlank()) {
                        q = q.trim()
                    } else if (Pattern.compile("^(?:搜索|播放|听歌|点歌|搜歌|音乐|歌)$").matcher(cleaned).matches()) {
                        q = q.trim()
                    } else {
                        q = cleaned
                    }
                }
            }
            return q
        }
        return v
    }

    // {proxy}：经主机的插件 HTTP 代理转发；{host}：替换为主机地址；{direct}：去掉前缀直连
    private fun resolveUrl(rawUrl: String): String {
        val isDirect = rawUrl.startsWith("{direct}")
        return if (rawUrl.startsWith("{proxy}")) {
            val baseUrl = try { getHostUrl().trimEnd('/') } catch (_: Throwable) { "https://host.example" }
            val target = rawUrl.substringAfter("{proxy}")
            "$baseUrl/api/plugin/http?url=${URLEncoder.encode(target, "UTF-8")}"
        } else if (rawUrl.startsWith("{host}")) {
            val baseUrl = try { getHostUrl().trimEnd('/') } catch (_: Throwable) { "https://host.example" }
            // Every {host} in the URL is replaced, not just the prefix.
            rawUrl.replace("{host}", baseUrl)
        } else if (isDirect) {
            rawUrl.substringAfter("{direct}")
        } else rawUrl
    }

}
