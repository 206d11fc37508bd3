/*
 * Looks up one place by keyword; a failed request yields null.
 */
package app.assistant

import java.net.URLEncoder

suspend fun geocodeRequest(service: HttpTool, keyword: String, headers: Map<String, String>): String? {
    // Encoding keeps spaces and non-ASCII text valid inside the query string.
    val encoded = URLEncoder.encode(keyword, "UTF-8")
    val url = "https://geocoding-api.open-meteo.com/v1/search?name=$encoded&count=1&language=zh&format=json"
    return service.httpClient.get(url, headers).getOrNull()
}
