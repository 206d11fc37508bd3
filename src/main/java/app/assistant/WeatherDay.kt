package app.assistant

/**
 * Temperatures are digit strings, empty when the page had none.
 */
data class WeatherDay(
    /** 页面 h1 标题 */
    val label: String,
    /** 天气现象 */
    val weather: String,
    /** 最高温 */
    val high: String,
    /** 最低温 */
    val low: String,
    /** 风向风力 */
    val wind: String
)
