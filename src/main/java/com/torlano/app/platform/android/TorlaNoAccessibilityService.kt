package com.torlano.app.platform.android

import app.models.DeviceController
import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.graphics.Path
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * TorlaNo 无障碍服务 = 手机的"眼睛"和"手"
 *
 * 能力：
 * 1. 读屏幕上所有可点击的文字元素
 * 2. 按文字找节点并点击（精准点击）
 * 3. 坐标点击（精确操作）
 * 4. 滑动/滚动/返回
 * 5. 输入文字到当前焦点输入框
 */
class TorlaNoAccessibilityService : AccessibilityService(), DeviceController {

    companion object {
        /**
         * Volatile so callers on other threads see the instance assigned in onServiceConnected and
         * cleared in onDestroy.
         */
        @Volatile
        var instance: TorlaNoAccessibilityService? = null
            private set

        /** 导航/多义应用别名 */
        val appAliases = mapOf(
            "微信" to "com.tencent.mm",
            "QQ" to "com.tencent.mobileqq",
            "支付宝" to "com.eg.android.AlipayGphone",
            "抖音" to "com.ss.android.ugc.aweme",
            "快手" to "com.smile.gifmaker",
            "淘宝" to "com.taobao.taobao",
            "京东" to "com.jingdong.app.mall",
            "美团" to "com.sankuai.meituan",
            "大众点评" to "com.dianping.v1",
            "高德地图" to "com.autonavi.minimap",
            "百度导航" to "com.baidu.BaiduMap",
            "高德导航" to "com.autonavi.minimap",
            "导航" to "com.autonavi.minimap",
            "百度地图" to "com.baidu.BaiduMap",
            "微博" to "com.sina.weibo",
            "哔哩哔哩" to "tv.danmaku.bili",
            "优酷" to "com.youku.phone",
            "腾讯视频" to "com.tencent.qqlive",
            "网易云音乐" to "com.netease.cloudmusic",
            "QQ音乐" to "com.tencent.qqmusic",
            "设置" to "com.android.settings",
            "相机" to "com.huawei.camera",
            "浏览器" to "com.huawei.browser",
            "电话" to "com.huawei.contacts",
            "小红书" to "com.xiaohongshu",
            "闲鱼" to "com.taobao.idlefish",
            "咸鱼" to "com.taobao.idlefish",
            "运满满" to "com.wanman.manman",
            "货车帮" to "com.wanman.manman",
            "百度" to "com.baidu.searchbox",
            "拼多多" to "com.xunmeng.pinduoduo",
            "拼夕夕" to "com.xunmeng.pinduoduo"
        )
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // 本工具类无障碍服务按需执行操作，不需要事件回调
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    /**
     * True only while this object is the registered instance, so a destroyed service reports
     * inactive.
     */
    override fun isActive() = instance === this

    private val mainHandler = Handler(Looper.getMainLooper())

    // ============ 读屏："眼睛" ============

    /** 读取当前屏幕上所有可点击的文字元素 */
    override fun readClickableElements(): String {
        val root = rootInActiveWindow ?: return "无法读取当前屏幕"
        val elements = mutableListOf<String>()
        val queue = ArrayDeque<AccessibilityNodeInfo>().apply { addLast(root) }
        // The limit is checked before each node is taken, so the traversal stops once 40 labelled
        // entries exist. Nodes without text still cost traversal but never count toward the limit.
        while (!queue.isEmpty() && elements.size < 40) {
            val node = queue.removeFirst()
            // A node counts if it or one of up to six ancestors below the root is clickable. This
            // catches text views that sit inside a clickable container.
            if (node.isClickable || ancestorClickable(node, root)) {
                // Text falls back to contentDescription when the trimmed text is empty, so
                // icon-only buttons still get a label.
                val txt = (node.text?.toString()?.trim() ?: "")
                    .ifEmpty { node.contentDescription?.toString()?.trim() ?: "" }
                val rect = Rect().also { node.getBoundsInScreen(it) }
                if (txt.isNotEmpty()) {
                    elements.add("$txt @ [${rect.left},${rect.top},${rect.right},${rect.bottom}]")
                }
            }
            for (i in 0 until node.childCount) {
                node.getChild(i)?.let { queue.addLast(it) }
            }
        }
        return if (elements.isEmpty()) "当前屏幕没有可点击的文字元素" else elements.joinToString("\n")
    }

    private fun ancestorClickable(node: AccessibilityNodeInfo, root: AccessibilityNodeInfo): Boolean {
        var p = node.parent
        var depth = 0
        // The walk stops at the root, so a clickable root never makes its descendants count.
        while (p != null && p != root && depth < 6) {
            if (p.isClickable) return true
            p = p.parent
            depth++
        }
        return false
    }

    /** 读取屏幕上全部文字 + 控件类型 */
    override fun readScreenText(): String {
        val root = rootInActiveWindow ?: return ""
        val items = mutableListOf<String>()
        val queue = ArrayDeque<AccessibilityNodeInfo>().apply { addLast(root) }
        while (!queue.isEmpty() && items.size < 60) {
            val n = queue.removeFirst()
            val txt = (n.text?.toString() ?: "").ifEmpty { n.contentDescription?.toString() ?: "" }
            if (txt.isNotEmpty()) {
                // Each entry is "className#text". Text here is not trimmed, unlike
                // readClickableElements.
                items.add("${n.className}#$txt")
            }
            for (i in 0 until n.childCount) {
                // Also stops adding children once 60 items exist, so the queue does not grow past
                // what will be read.
                if (items.size >= 60) break
                n.getChild(i)?.let { queue.addLast(it) }
            }
        }
        return items.joinToString("\n")
    }

    // ============ 找节点 ============

    fun findNode(predicate: (AccessibilityNodeInfo) -> Boolean): AccessibilityNodeInfo? {
        val root = rootInActiveWindow ?: return null
        val queue = ArrayDeque<AccessibilityNodeInfo>().apply { addLast(root) }
        while (!queue.isEmpty()) {
            val node = queue.removeFirst()
            // Breadth-first order, so the node closest to the root that satisfies the predicate
            // wins.
            if (predicate(node)) return node
            for (i in 0 until node.childCount) {
                node.getChild(i)?.let { queue.addLast(it) }
            }
        }
        return null
    }

    /** 当前窗口是否为系统的应用选择器 */
    fun isChooserShowing(): Boolean {
        val root = rootInActiveWindow ?: return false
        val pkg = root.packageName?.toString() ?: ""
        // Matches by package-name substrings, so any package containing "chooser" or "resolver"
        // counts.
        return pkg.contains("huawei.android.internal.app") || pkg.contains("chooser") || pkg.contains("resolver")
    }

    // ============ DeviceController 接口实现 ============

    override fun isScreenOn() = false
    override fun getNotifications() = "不支持"
    override fun getDeviceInfo() = "不支持"
    override fun getSelectedText() = ""

    override fun tapNodeByText(text: String): Boolean {
        // Needs an exact match on text or contentDescription. The tap goes to the center of the
        // node's screen bounds.
        val node = findNode { it.text?.toString() == text || it.contentDescription?.toString() == text } ?: return false
        val rect = Rect().also { node.getBoundsInScreen(it) }
        return tapAt(rect.centerX(), rect.centerY())
    }

    override fun tapAt(x: Int, y: Int): Boolean {
        // A single-point path held for 50 ms acts as a tap. The return value only says whether the
        // gesture was dispatched.
        val path = Path().apply { moveTo(x.toFloat(), y.toFloat()) }
        val gesture = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0, 50))
            .build()
        return try { dispatchGesture(gesture, null, null) } catch (e: Exception) { false }
    }

    override fun canTapAt(x: Int, y: Int) = false
    override fun canLongPressAt(x: Int, y: Int) = false

    override fun scrollNode(action: String): Boolean {
        // Scrolls only the first scrollable node found, which is the outermost one in
        // breadth-first order.
        val node = findNode { it.isScrollable } ?: return false
        // "up" scrolls backward and "down" scrolls forward. Any other value returns false without
        // acting.
        val a = when (action) {
            "up" -> AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
            "down" -> AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
            else -> return false
        }
        return node.performAction(a)
    }

    override fun dragGesture(x1: Int, y1: Int, x2: Int, y2: Int) = false

    override fun canOpenRecents() = false
    override fun canGoHome() = false

    override fun canTakeScreenshot() = false

    override fun pressBack(): Boolean = performGlobalAction(GLOBAL_ACTION_BACK)

    override fun tapTopCenter(): Boolean {
        val w = resources.displayMetrics.widthPixels
        val h = resources.displayMetrics.heightPixels
        // Taps 5% down from the top at the horizontal center. On a 1080×2400 screen that is (540,
        // 120).
        return tapAt(w / 2, (h * 0.05).toInt())
    }

    override fun inputText(text: String): Boolean {
        // Takes the focused input when it is editable, otherwise the first editable node.
        val node = rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.takeIf { it.isEditable }
            ?: findNode { it.isEditable } ?: return false
        val args = Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text) }
        return node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    override fun swipeDirection(dir: String): Boolean {
        // The coordinates are fixed pixel values, not scaled to the display. "up" drags the finger
        // from y=1600 to y=400 over 400 ms.
        val coords = when (dir.lowercase()) {
            "up" -> intArrayOf(540, 1600, 540, 400)
            "down" -> intArrayOf(540, 400, 540, 1600)
            "left" -> intArrayOf(900, 1000, 300, 1000)
            "right" -> intArrayOf(300, 1000, 900, 1000)
            else -> return false
        }
        val path = Path().apply {
            moveTo(coords[0].toFloat(), coords[1].toFloat())
            lineTo(coords[2].toFloat(), coords[3].toFloat())
        }
        val gesture = GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(path, 0, 400)).build()
        return try { dispatchGesture(gesture, null, null) } catch (e: Exception) { false }
    }

    // ============ 启动应用 ============

    override fun openApp(appName: String): String {
        val name = appName.trim()
        if (name.isBlank()) return "应用名称为空"

        // 微信：打开后若弹出应用选择器，自动选择原始微信
        if (name == "微信") {
            return try {
            // 直接打开微信主界面
            val wxIntent = android.content.Intent().setClassName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
            wxIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            startActivity(wxIntent)
            // Blocks the calling thread for 2 s, so a chooser has time to become the active window
            // before it is checked.
            Thread.sleep(2000)
            android.util.Log.d("TorlaNo", "openWechat after start, chooser=${isChooserShowing()}")
            if (isChooserShowing()) {
                // 先查看选择器上有什么选项
                val chooserTexts = readClickableElements()
                android.util.Log.d("TorlaNo", "openWechat chooser list=\n${chooserTexts.take(400)}")
                // 自动选择第一个含"微信"的选项，取 @ 前的文字去点击
                val nonClone = chooserTexts.lines()
                    .firstOrNull { it.contains("微信") }
                // Lines from readClickableElements look like "text @ [l,t,r,b]". Cutting at "@"
                // and trimming leaves the visible label to tap.
                val appName = nonClone?.substringBefore("@")?.trim()
                if (appName != null && !appName.isBlank()) {
                    tapNodeByText(appName)
                } else {
                    // 找不到再点屏幕中间靠上的位置
                    val w = resources.displayMetrics.widthPixels
                    val h = resources.displayMetrics.heightPixels
                    // Fallback taps at the horizontal center. On a 2400 px tall screen this hits
                    // y=840 and, if the chooser is still showing 800 ms later, y=1008.
                    tapAt(w / 2, (h * 0.35).toInt())
                    Thread.sleep(800)
                    if (isChooserShowing()) tapAt(w / 2, (h * 0.42).toInt())
                }
                "已打开微信（自动选择原始微信）"
            } else {
                "已打开微信"
            }
            } catch (e: Exception) {
            "打开微信失败：${e.message}"
            }
        }

        // 微信分身无法直接启动
        if (name == "微信2" || name == "微信分身") return "打开微信2失败：微信分身是系统独立用户（Android 安全限制，APP 无法直接启动分身）。请到「设置-应用分身」手动打开微信分身，或用分身内的微信。"

        // 先查别名（高德导航、百度地图、支付宝等）
        appAliases[name]?.let { pkg ->
            if (launchPackage(pkg)) return "已打开 $name"
        }

        // 精准匹配 + 宽松匹配
        var best: Pair<String, String>? = null
        return try {
            val pm = packageManager
            val intent = android.content.Intent(android.content.Intent.ACTION_MAIN)
                .addCategory(android.content.Intent.CATEGORY_LAUNCHER)
            val activities = pm.queryIntentActivities(intent, 0)
            for (info in activities) {
                val label = runCatching { info.loadLabel(pm).toString() }.getOrDefault("")
                if (label.isEmpty()) continue
                // 把"导航/導航"替换为"地图/地圖"后统一匹配
                val ln = label.replace("导航", "地图").replace("導航", "地圖").trim()
                val nn = name.replace("导航", "地图").replace("導航", "地圖").trim()
                // Any label that starts with the normalized name counts as a precise match, so
                // "高德" launches "高德地图". If that launch fails, the loop moves on to later labels
                // instead of giving up.
                if (ln == nn || ln.startsWith("$nn/") || ln.startsWith(nn)) {
                    if (launchPackage(info.activityInfo.packageName)) return "已打开 $name（$label）"
                    continue
                }
                // Only the first loose match is kept. It is tried only after no label matched
                // precisely.
                if (best == null && (label.contains(name, ignoreCase = true) || (nn.isNotEmpty() && ln.contains(nn)))) {
                    best = info.activityInfo.packageName to label
                }
            }
            val matched = best
            if (matched != null) {
                val (pkg, label) = matched
                if (launchPackage(pkg)) return "已打开 $name（$label）"
            }
            "未找到应用 $name（请确认已安装，或告诉我准确的完整名字）"
        } catch (e: Exception) {
            "打开 $name 出错：${e.message}"
        }
    }

    /** 用包名直接启动应用 */
    fun launchPackage(pkg: String): Boolean {
        return try {
            // Some packages have no default launch intent. The fallback resolves their LAUNCHER
            // activity explicitly.
            var intent = packageManager.getLaunchIntentForPackage(pkg)
            if (intent == null) {
                // 无标准启动入口，用 LAUNCHER 查询
                val queryIntent = android.content.Intent(android.content.Intent.ACTION_MAIN)
                    .addCategory(android.content.Intent.CATEGORY_LAUNCHER)
                    .setPackage(pkg)
                val ri = packageManager.resolveActivity(queryIntent, 0)
                if (ri != null) {
                    intent = android.content.Intent(android.content.Intent.ACTION_MAIN)
                        .setClassName(ri.activityInfo.packageName, ri.activityInfo.name)
                }
            }
            if (intent != null) {
                // NEW_TASK is required because a service, not an activity, starts this intent.
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                startActivity(intent)
                true
            } else false
        } catch (e: Exception) { false }
    }

    override fun getAppDetails(pkg: String): String = "不支持"

    // ============ 通话：拨号 ============

    override fun callNumber(number: String): String {
        // Keeps only digits, "+", "*" and "#". For example, "138-0000 0000" becomes "13800000000".
        // Input with none of these is rejected as empty.
        val clean = number.replace(Regex("[^0-9+*#]"), "")
        if (clean.isBlank()) return "电话号码为空"
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != android.content.pm.PackageManager.PERMISSION_GRANTED)
            return "没有电话权限，请到系统设置授权"
        // 打日志确认到底拨了什么号码
        android.util.Log.d("TorlaNo", "callNumber clean=$clean")
        return try {
            val intent = android.content.Intent(android.content.Intent.ACTION_CALL, android.net.Uri.fromParts("tel", clean, null))
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            // 指定第一个可拨号的电话账户
            try {
                // A SIM account is chosen only when READ_PHONE_STATE is granted. The first
                // call-capable account is used, and any failure here still places the call with
                // the default account.
                if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    val tm = getSystemService(android.content.Context.TELECOM_SERVICE) as android.telecom.TelecomManager
                    val accounts = tm.callCapablePhoneAccounts
                    if (accounts.isNotEmpty()) {
                        intent.putExtra(android.telecom.TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, accounts[0])
                        android.util.Log.d("TorlaNo", "callNumber use account=${accounts[0].id}")
                    }
                }
            } catch (ignored: Throwable) {}
            startActivity(intent)
            android.util.Log.d("TorlaNo", "callNumber started ok (with sim account)")
            "正在拨打 $clean"
        } catch (e: Exception) {
            android.util.Log.e("TorlaNo", "callNumber fail", e)
            "拨号失败：${e.message ?: "未知错误"}"
        }
    }

    override fun callContact(name: String): String {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != android.content.pm.PackageManager.PERMISSION_GRANTED)
            return "没有联系人权限，请到系统设置授权"
        val uri = android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val proj = arrayOf(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER, android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
        // 先精确匹配，再模糊
        var number: String? = null
        try {
            // The projection order fixes the column indexes: 0 is NUMBER and 1 is DISPLAY_NAME.
            contentResolver.query(uri, proj, null, null, null)?.use { cursor ->
                val target = name.trim()
                if (target.isEmpty()) return@use
                var candidate: String? = null
                while (cursor.moveToNext()) {
                    val dname = cursor.getString(1)?.trim() ?: ""
                    if (dname.isEmpty()) continue
                    // 精确/开头匹配优先
                    if (dname == target || dname.startsWith("$target/") || dname.startsWith("$target ")) {
                        candidate = cursor.getString(0)
                        break
                    }
                    // 包含匹配作为候选（只取第一个）
                    if (candidate == null && dname.contains(target, ignoreCase = true)) candidate = cursor.getString(0)
                }
                number = candidate
            }
        } catch (e: Exception) {
            android.util.Log.e("TorlaNo", "findContactNumber error", e)
        }
        android.util.Log.d("TorlaNo", "callContact name=$name -> $number")
        // Null when no contact matched or the query threw. The query error is only logged.
        val num = number ?: return "未找到联系人「$name」"
        return callNumber(num)
    }

    // ============ URL ============

    override fun openUrl(url: String): String = "不支持"
}
