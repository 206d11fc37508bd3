package control

import android.content.Context
import android.content.Intent
import app.models.DeviceController
import com.torlano.app.platform.android.TorlaNoAccessibilityService

/**
 * 手机操控执行器：把 phone.control 的动作交给无障碍服务（[DeviceController]）。
 * 需要 Shizuku 的动作返回以 __SHIZUKU__ 开头的文本，CommandRouter 按失败处理。
 */
class PhoneExecutor(
    private val context: Context,
    private val device: DeviceController,
) {
    companion object {
        private const val NEEDS_SHIZUKU = "__SHIZUKU__ 该操作需要 Shizuku 授权，无障碍服务无法执行"

        /** 无障碍服务已绑定时返回执行器，否则为 null。 */
        fun fromAccessibilityService(): PhoneExecutor? =
            TorlaNoAccessibilityService.instance?.takeIf { it.isActive() }?.let { PhoneExecutor(it, it) }
    }

    // 应用层
    fun openApp(name: String): String = device.openApp(name)

    fun listApps(): String {
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = pm.queryIntentActivities(intent, 0).map { info ->
            val label = runCatching { info.loadLabel(pm).toString() }.getOrDefault("")
            "$label（${info.activityInfo.packageName}）"
        }.distinct()
        return if (apps.isEmpty()) "没有可启动的应用" else apps.joinToString("\n")
    }

    fun forceStop(pkg: String): String = NEEDS_SHIZUKU

    // 输入与导航
    fun input(text: String): Boolean = device.inputText(text)
    fun back(): Boolean = device.pressBack()
    fun home(): Boolean = device.canGoHome()
    fun recents(): Boolean = device.canOpenRecents()
    fun enter(): Boolean = false

    // 触控
    fun click(x: Int, y: Int): Boolean = device.tapAt(x, y)
    fun doubleTap(x: Int, y: Int): Boolean = device.canTapAt(x, y)
    fun longPress(x: Int, y: Int): Boolean = device.canLongPressAt(x, y)
    fun clickText(text: String): Boolean = device.tapNodeByText(text)
    fun listClickable(): String = device.readClickableElements()
    fun dumpScreen(): String = device.readScreenText()

    // 滑动
    fun swipeDirection(dir: String): Boolean = device.swipeDirection(dir)
    fun swipe(x1: Int, y1: Int, x2: Int, y2: Int): Boolean = device.dragGesture(x1, y1, x2, y2)
    fun scroll(dir: String): Boolean = device.scrollNode(dir)

    // 通话
    fun callNumber(number: String): String = device.callNumber(number)
    fun callContact(name: String): String = device.callContact(name)

    // 信息
    fun openUrl(url: String): String = device.openUrl(url)

    fun screenSize(): String {
        val dm = context.resources.displayMetrics
        return "${dm.widthPixels}x${dm.heightPixels}"
    }

    fun screenshot(): String = NEEDS_SHIZUKU
}
