package app.models

/** The phone's "eyes and hands", implemented by the accessibility service. */
interface DeviceController {
    fun isActive(): Boolean
    fun readClickableElements(): String
    fun readScreenText(): String
    fun isScreenOn(): Boolean
    fun getNotifications(): String
    fun getDeviceInfo(): String
    fun getSelectedText(): String
    fun tapNodeByText(text: String): Boolean
    fun tapAt(x: Int, y: Int): Boolean
    fun canTapAt(x: Int, y: Int): Boolean
    fun canLongPressAt(x: Int, y: Int): Boolean
    fun scrollNode(action: String): Boolean
    fun dragGesture(x1: Int, y1: Int, x2: Int, y2: Int): Boolean
    fun canOpenRecents(): Boolean
    fun canGoHome(): Boolean
    fun canTakeScreenshot(): Boolean
    fun pressBack(): Boolean
    fun tapTopCenter(): Boolean
    fun inputText(text: String): Boolean
    fun swipeDirection(dir: String): Boolean
    fun openApp(appName: String): String
    fun getAppDetails(pkg: String): String
    fun callNumber(number: String): String
    fun callContact(name: String): String
    fun openUrl(url: String): String
}
