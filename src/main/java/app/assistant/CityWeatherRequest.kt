/*
 * Fetches a city's weather page by city code; a failed request yields null.
 */
package app.assistant

suspend fun cityWeatherRequest(service: HttpTool, cityCode: String, headers: Map<String, String>): String? {
    val url = "https://www.weather.com.cn/weather/$cityCode.shtml"
    return service.httpClient.get(url, headers).getOrNull()
}
