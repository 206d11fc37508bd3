/*
 * Builds a wttr.in JSON request for one location and returns the body text, or null when the call
 * fails.
 */
package app.assistant

import java.net.URLEncoder

/**
 * 天氣請求：向 wttr.in 取得原始 JSON，失敗時回傳 null
 */
class WeatherRequestContinuation(
    private val client: HttpTool,
    private val location: String
) {
    suspend fun fetchWeather(): String? {
        // URL-encoding keeps spaces and non-ASCII place names valid in the path; spaces become
        // plus signs.
        val encoded = URLEncoder.encode(location, "UTF-8")
        val url = "https://wttr.in/$encoded?format=j1&lang=zh"
        val headers = mapOf("User-Agent" to "curl/8.0")
        return client.httpClient.get(url, headers).getOrNull()
    }
}
