/*
 * Fetches a daily forecast for the given coordinates; a failed request yields null.
 */
package app.assistant

suspend fun forecastRequest(service: HttpTool, latitude: String, longitude: String, forecastDays: Int, headers: Map<String, String>): String? {
    // Days outside 1..7 are clamped, so 10 becomes 7 and 0 becomes 1.
    val days = forecastDays.coerceIn(1, 7)
    val url = "https://api.open-meteo.com/v1/forecast?latitude=$latitude&longitude=$longitude&daily=weather_code,temperature_2m_max,temperature_2m_min,wind_speed_10m_max&forecast_days=$days&timezone=auto"
    return service.httpClient.get(url, headers).getOrNull()
}
