/*
 * Fetches current conditions for a city code; a failed request yields null.
 */
package app.assistant

suspend fun realtimeWeatherRequest(service: HttpTool, cityCode: String, headers: Map<String, String>): String? {
    val url = "https://d1.weather.com.cn/sk_2d/$cityCode.html"
    return service.httpClient.get(url, headers).getOrNull()
}
