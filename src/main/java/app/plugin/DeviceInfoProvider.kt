/*
 * Reads the model and release from Build and the battery level from the host's application
 * context, then serializes them as one JSON object; any exception during lookup or serialization
 * yields a fixed error object.
 */
package app.plugin

import android.content.Context
import android.os.BatteryManager
import android.os.Build
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// 以 JSON 返回机型、系统版本与电量；失败时返回错误 JSON。
class DeviceInfoProvider(private val host: PluginManager) {
    suspend operator fun invoke(): String {
        return runCatching {
            val ctx = host.context.applicationContext
            // If the service is missing or is not a BatteryManager, battery becomes -1 instead of
            // throwing.
            val battery = (ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)
                ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
            buildJsonObject {
                put("model", Build.MODEL)
                put("android", Build.VERSION.RELEASE)
                put("battery", battery)
            }.toString()
        }.getOrElse { "{\"error\":\"设备信息获取失败\"}" }
    }
}
