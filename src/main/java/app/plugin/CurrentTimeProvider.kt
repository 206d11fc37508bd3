/*
 * Builds a header with the current local date, time and weekday, formatted for the Chinese locale.
 */
package app.plugin

internal class CurrentTimeProvider(private val s: PluginManager) {
    fun run(): String? {
        // Any formatting failure yields null.
        return kotlin.runCatching {
            val now = java.time.LocalDateTime.now(); val fmt = java.time.format.DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm EEEE", java.util.Locale.CHINA)
            "【当前时间】" + now.format(fmt)
        }.getOrNull() }
}
