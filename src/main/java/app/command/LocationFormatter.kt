/*
 * Builds the location.get reply text, mapping the provider to a readable source label.
 */
package app.command

import java.util.Locale

/** location.get 的回执文本：地址 + 坐标 + 定位来源。 */
object LocationFormatter {
    fun format(lat: Double, lng: Double, address: String, provider: String?): String {
        val source = when (provider) {
            android.location.LocationManager.GPS_PROVIDER -> "GPS"
            android.location.LocationManager.NETWORK_PROVIDER -> "网络"
            null -> "未知"
            else -> provider
        }
        // Locale.US keeps a dot as the decimal separator. Five places: 31.230416 prints as
        // 31.23042.
        return "当前位置：$address（纬度 ${"%.5f".format(Locale.US, lat)}，经度 ${"%.5f".format(Locale.US, lng)}，来源 $source）"
    }
}
