package app.assistant

import app.models.NodeBounds
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.regex.Pattern

// Weather fetchers of the HttpTool class: the daily and hourly forecasts and the current conditions.
class HttpTool : BridgeClient {

    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    suspend fun getDailyForecast(city: String, days: Int): String? {
        val ua = mapOf("User-Agent" to "AssistantApp/2.0 (contact@assistant.example)")
        // 1. 地理编码
        val geocodeText = runCatching { withTimeout(10_000) { fetchGeocodeText(city, ua) } }.getOrNull() ?: return null
        val location = runCatching {
            json.parseToJsonElement(geocodeText).jsonObject["results"]?.jsonArray?.firstOrNull()?.jsonObject
        }.getOrNull() ?: return null
        val lat = location["latitude"]?.jsonPrimitive?.contentOrNull ?: return null
        val lon = location["longitude"]?.jsonPrimitive?.contentOrNull ?: return null

        // 2. 天气预报
        val forecastText = runCatching { withTimeout(10_000) { fetchForecastText(lat, lon, days, ua) } }.getOrNull() ?: return null
        val daily = runCatching {
            json.parseToJsonElement(forecastText).jsonObject["daily"]?.jsonObject
        }.getOrNull() ?: return null

        val times = daily["time"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        val codes = daily["weather_code"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull?.toIntOrNull() } ?: emptyList()
        val maxTemps = daily["temperature_2m_max"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull?.toDoubleOrNull() } ?: emptyList()
        val minTemps = daily["temperature_2m_min"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull?.toDoubleOrNull() } ?: emptyList()
        val winds = daily["wind_speed_10m_max"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull?.toDoubleOrNull() } ?: emptyList()

        // The row count follows times alone; missing entries in the other arrays fall back to code
        // -1, "--" or no wind text.
        if (times.isEmpty()) return null

        val result = (0 until times.size).map { i ->
            val date = times.getOrNull(i) ?: ""
            // Removes the leading "YYYY-" year, leaving month and day.
            val shortDate = date.drop(5) // "04-04"
            val code = codes.getOrNull(i) ?: -1
            val cnWeather = when (code) {
                0 -> "晴"; 1,2 -> "多云"; 3 -> "阴"; 45,48 -> "雾"
                51,53,55,56,57 -> "毛毛雨"; 61,63,65,66,67 -> "雨"; 80,81,82 -> "雨"
                71,73,75,77,85,86 -> "雪"; 95,96,99 -> "雷雨"
                else -> "天气变化"
            }
            // toInt truncates toward zero: 23.7 becomes 23, -2.6 becomes -2.
            val maxT = maxTemps.getOrNull(i)?.toInt()
            val minT = minTemps.getOrNull(i)?.toInt()
            val temperatureText = if (maxT != null && minT != null) "$maxT/$minT℃" else "--"
            val windInfo = winds.getOrNull(i)?.let { "，风速${it.toInt()}km/h" } ?: ""
            "$shortDate $cnWeather $temperatureText$windInfo"
        }
        // The count comes from the returned rows, so it can differ from days.
        return "${city}未来${result.size}天：\n" + result.joinToString("\n")
    }

    suspend fun getCurrentWeather(url: String): Triple<String, String, String>? {
        val extraHeaders = mapOf(
            "Referer" to "https://www.weather.com.cn/",
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Safari/537.36"
        )
        val text = runCatching { withTimeout(8_000) { fetchPageText(url, extraHeaders) } }.getOrNull() ?: return null

        // 解析 JSON
        val jsonMatcher = Pattern.compile("\\{[\\s\\S]*\\}").matcher(text)
        // Greedy match from the first "{" to the last "}", so any text wrapped around the object
        // is dropped and only the outermost braces are kept.
        val jsonMatch = if (jsonMatcher.find()) jsonMatcher.group() else null
        if (jsonMatch == null) return null

        val data = runCatching { json.parseToJsonElement(jsonMatch).jsonObject }.getOrNull() ?: return null
        // Missing fields become empty strings; only a failed fetch or unparsable JSON returns
        // null.
        val feelsLike = data["temp"]?.jsonPrimitive?.contentOrNull ?: ""
        val condition = data["weather"]?.jsonPrimitive?.contentOrNull ?: ""
        // The percent sign is stripped, so "65%" becomes "65".
        val humidity = data["SD"]?.jsonPrimitive?.contentOrNull?.replace("%", "") ?: ""

        return Triple(feelsLike, condition, humidity)
    }

    suspend fun getHourlyForecast(url: String, maxHours: Int): List<NodeBounds> {
        val extraHeaders = mapOf(
            "Referer" to "https://www.weather.com.cn/",
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Safari/537.36"
        )
        val text = runCatching { withTimeout(10_000) { fetchHourlyPage(url, extraHeaders) } }.getOrNull() ?: return emptyList()

        // Non-greedy, so only the first matching list is read; no match gives an empty list, never
        // null.
        val ulMatch = Regex("""<ul class="t clearfix">([\s\S]*?)</ul>""").find(text)
        if (ulMatch == null) return emptyList()
        val listContent = ulMatch.groupValues[1]
        val items = Regex("""<li[^>]*>([\s\S]*?)</li>""").findAll(listContent)

        // The match sequence is lazy, so take(maxHours) stops the regex scan after maxHours items
        // instead of parsing the whole list.
        return items.map { li ->
            val raw = li.groupValues[1]
            val time = Regex("""<span>([^<]+)</span>""").find(raw)?.groupValues?.get(1) ?: ""
            val tempRaw = Regex("""<i>(\d+)℃</i>""").find(raw)?.groupValues?.get(1) ?: ""
            val temp = if (tempRaw.isNotEmpty()) "${tempRaw}℃" else ""
            val wind = Regex("""<em>([^<]+)</em>""").find(raw)?.groupValues?.get(1) ?: ""
            val rainText = Regex("""<b>([^<]+)</b>""").find(raw)?.groupValues?.get(1) ?: ""

            NodeBounds(time = time, temperature = temp, wind = wind, precipitation = rainText)
        }.take(maxHours).toList()
    }

}
