/*
 * Turns a command name plus string arguments into an action on the device and answers with JSON
 * text that has an ok flag and either a result or an error. execute is the single entry point: its
 * branches call Android system services, content providers and activity intents, or modules passed
 * to the constructor. The phone executor, memory store and brain come through lambdas, so they are
 * resolved again on every command and may be null. wps.office and phone.control go to their own
 * helpers, notes live in one JSON file shared by loadNotes and the notes branches, and
 * location.get chains last-known fixes, fetchLocation and reverseGeocode.
 */
package app.command

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.PowerManager
import android.provider.CallLog
import android.util.Base64
import app.brain.MemoryBrain
import app.assistant.PhotoCaptureManager
import config.ConfigStore
import control.PhoneExecutor
import gateway.PcGateway
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import app.memory.MemoryStore
import office.OfficeDocuments
import org.json.JSONArray
import org.json.JSONObject
import reminder.ReminderCenter
import vision.VisionModel

/**
 * 将指令名映射到各模块能力。
 */
class CommandRouter(
    private val context: Context,
    private val camera: ConfigStore?,
    private val vision: VisionModel?,
    /** 每次调用时解析执行器。 */
    private val phoneControl: () -> PhoneExecutor?,
    private val reminders: ReminderCenter?,
    private val pcRemote: PcGateway?,
    private val memory: (() -> MemoryStore?)?,
    private val brain: (() -> MemoryBrain?)?,
) {
    /** -- 工具 ------------------------------------------------*/
    private fun escapeJson(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "'").replace("\r", " ").replace("\n", "\\n")

    /**
     * The text is spliced into a hand-written template, so escapeJson must run first. It doubles
     * backslashes, turns double quotes into single quotes, turns CR into a space and LF into the
     * two characters \n. For example a"b plus a newline plus c becomes a'b\nc.
     */
    private fun successJson(result: String): String =
        """{"ok":true,"result":"${escapeJson(result)}"}"""

    /**
     * Same template as successJson but with ok set to false, so callers can tell the two apart by
     * that flag alone.
     */
    private fun errorJson(msg: String): String =
        """{"ok":false,"error":"${escapeJson(msg)}"}"""

    /** 返回体以 __SHIZUKU__ 开头即视为执行器不可用，含失败字样也按失败返回 */
    private fun phoneResult(raw: String): String {
        // Empty or whitespace-only output becomes a fixed failure text, and that text contains 失败,
        // so it ends up as an error below.
        val t = raw.trim().ifEmpty { "操作失败，未返回结果" }
        // The executor marks an unavailable backend with this prefix, so the prefix is checked
        // before the looser hint words.
        if (t.startsWith("__SHIZUKU__")) return errorJson(t)
        // The hints are matched anywhere in the reply, including text the user supplied and the
        // reply echoes. For example, input of 无法 gives 已输入「无法」, which is reported as an error.
        val failHints = listOf("失败", "未找到", "不支持", "为空", "不允许", "无法", "错误", "没有可点击")
        return if (failHints.any { t.contains(it, ignoreCase = true) }) errorJson(t) else successJson(t)
    }

    /**
     * 执行一条设备指令，返回 JSON 结构的结果字符串。
     */
    suspend fun execute(command: String, args: LinkedHashMap<String, String>): String {
        // Any Exception thrown by a branch, such as a failed startActivity or a SecurityException
        // from a provider query, is turned into errorJson with its message. A plain return inside
        // a branch leaves execute at once with that string.
        return try {
            when (command) {
                "location.get" -> {
                    // 最后定位
                    val lm = context.getSystemService(Context.LOCATION_SERVICE)
                        as? android.location.LocationManager
                        ?: return errorJson("定位服务不可用")
                    // Fine and coarse are checked separately: fine allows the GPS cache and a GPS
                    // fix below, while coarse alone falls back to the network provider.
                    val fine = context.checkSelfPermission(
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    val coarse = context.checkSelfPermission(
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    if (!fine && !coarse) {
                        return errorJson("未授予定位权限，请在系统设置中开启定位权限后重试")
                    }
                    // The sources are tried cheapest first: the cached GPS fix (only with fine
                    // permission), then the cached network fix, then a live request that takes at
                    // most 6 seconds. Each lookup is wrapped so that a provider error counts as no
                    // fix and the next source is tried.
                    val loc = when {
                        fine -> runCatching {
                            lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)
                        }.getOrNull()
                        else -> null
                    }
                        ?: runCatching {
                            lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER)
                        }.getOrNull()
                        ?: fetchLocation(lm, fine)
                        ?: return errorJson("暂未获取到定位，请到室外空旷处重试（GPS 冷启动需要几秒）")
                    val lat = loc.latitude
                    val lng = loc.longitude
                    // Geocoding runs off the main thread and never fails here; without an address
                    // it gives back the coordinates as text.
                    val address = reverseGeocode(loc)
                    // The provider string, GPS or network, is handed on so the formatted result
                    // can show where the fix came from.
                    successJson(LocationFormatter.format(lat, lng, address, loc.provider))
                }

                "phone.back" -> {
                    // 通用返回
                    val pc = phoneControl() ?: return errorJson(
                        "无障碍服务未开启，请到系统设置开启 TorlaNo 无障碍服务",
                    )
                    // Unlike phone.control, the phone.* shortcuts wrap the executor's reply in
                    // successJson directly, so failure hint words do not turn these replies into
                    // errors.
                    successJson(if (pc.back()) "已返回" else "返回失败")
                }

                "phone.open_app" -> {
                    // 启动应用
                    val pc = phoneControl() ?: return errorJson(
                        "无障碍服务未开启，请到系统设置开启 TorlaNo 无障碍服务",
                    )
                    // app is looked up before text. If neither is present, an empty name is passed
                    // and the executor decides what to do with it.
                    val name = args["app"] ?: args["text"] ?: ""
                    successJson(pc.openApp(name))
                }

                "phone.scroll" -> {
                    // 手势滚屏
                    val pc = phoneControl() ?: return errorJson(
                        "无障碍服务未开启，请到系统设置开启 TorlaNo 无障碍服务",
                    )
                    // A missing direction means down. Any other value is passed on unchecked to
                    // the executor's scroll.
                    val dir = args["direction"] ?: "down"
                    successJson(if (pc.scroll(dir)) "已滚动 $dir" else "滚动失败")
                }

                "phone.input" -> {
                    // 向输入框灌字
                    val pc = phoneControl() ?: return errorJson(
                        "无障碍服务未开启，请到系统设置开启 TorlaNo 无障碍服务",
                    )
                    val text = args["text"] ?: ""
                    successJson(if (pc.input(text)) "已输入「$text」" else "输入失败")
                }

                "phone.click_text" -> {
                    // 按文案点击
                    val pc = phoneControl() ?: return errorJson(
                        "无障碍服务未开启，请到系统设置开启 TorlaNo 无障碍服务",
                    )
                    val text = args["text"] ?: ""
                    successJson(if (pc.clickText(text)) "已点击「$text」" else "未找到可点击的「$text」")
                }

                "phone.list_clickable" -> {
                    // 列出可点节点
                    val pc = phoneControl() ?: return errorJson(
                        "无障碍服务未开启，请到系统设置开启 TorlaNo 无障碍服务",
                    )
                    successJson(pc.listClickable())
                }

                "phone.call_number" -> {
                    // 按号码呼叫
                    val pc = phoneControl() ?: return errorJson(
                        "无障碍服务未开启，请到系统设置开启 TorlaNo 无障碍服务",
                    )
                    successJson(pc.callNumber(args["number"] ?: ""))
                }

                "phone.call_contact" -> {
                    // 按联系人呼叫
                    val pc = phoneControl() ?: return errorJson(
                        "无障碍服务未开启，请到系统设置开启 TorlaNo 无障碍服务",
                    )
                    successJson(pc.callContact(args["name"] ?: ""))
                }

                "memory.remember" -> {
                    // 写入记忆
                    val text = args["text"] ?: ""
                    // memory is optional and so is the store it returns, so both steps can give
                    // null.
                    val mem = memory?.invoke()
                    // A missing store and a blank text both end in this same error message.
                    if (mem == null || text.isBlank()) return errorJson("记忆系统未初始化")
                    mem.appendMemory(text, "plugin")
                    successJson("已记住：" + text.take(50))
                }

                "reminder.set" -> {
                    // 登记提醒
                    val center = reminders ?: return errorJson("提醒中心未初始化")
                    val text = args["text"] ?: "提醒"
                    // minutes_from_now wins over minutes, and a missing or non-numeric value gives
                    // 10. For example, 30 schedules at now + 1,800,000 ms.
                    val minutes = (args["minutes_from_now"] ?: args["minutes"] ?: "10").toLongOrNull() ?: 10L
                    center.schedule(System.currentTimeMillis() + minutes * 60_000, text)
                    successJson("已设置提醒「$text」($minutes 分钟后触发)")
                }

                "reminder.list" -> {
                    // 列出待触发提醒
                    val center = reminders ?: return errorJson("提醒中心未初始化")
                    // Each pending entry is shown through its toString and joined with a
                    // full-width semicolon; an empty list gives the fallback text.
                    val joined = center.list().joinToString("；") { it.toString() }
                    successJson(joined.ifBlank { "暂无提醒" })
                }

                "pc_remote.status" -> {
                    // 当前远程 PC 连接
                    val gateway = pcRemote ?: return errorJson("PC 网关未初始化")
                    // first() takes one value from the status flow and suspends until the flow
                    // emits it.
                    val status = gateway.status().first()
                    val name = status.getHost().orEmpty()
                    successJson(if (status.connected) "PC 已连接 $name" else "PC 未连接")
                }

                "pc_remote.discover" -> {
                    // 发现局域网内的 PC
                    val gateway = pcRemote ?: return errorJson("PC 网关未初始化")
                    gateway.discover()
                    successJson("已发起局域网发现，请稍候")
                }

                "pc_remote.send" -> {
                    // 向远程 PC 发送命令
                    val gateway = pcRemote ?: return errorJson("PC 网关未初始化")
                    // A non-null value is the task id given back by the gateway, and null is
                    // reported as no connection.
                    val sent = gateway.send(args["command"] ?: "")
                    if (sent != null) successJson("已下发指令到 PC（任务 $sent）")
                    else errorJson("PC 未连接，请先握手")
                }

                "notes.add" -> {
                    // 追加一条笔记
                    val text = args["text"] ?: ""
                    // Blank text is rejected before the file is read, so nothing is written in
                    // that case.
                    if (text.isBlank()) return errorJson("笔记内容为空")
                    // Each entry stores the append time in epoch milliseconds and the text. If the
                    // file was missing or unreadable, it is rewritten as a one-entry array.
                    val arr = loadNotes()
                    arr.put(JSONObject().put("time", System.currentTimeMillis()).put("text", text))
                    // The whole array is rewritten on each change, with no merge against other
                    // writers.
                    File(context.filesDir, "notes/notes.json").apply { parentFile?.mkdirs() }
                        .writeText(arr.toString())
                    successJson("已记录笔记：" + text.take(50))
                }

                "notes.list" -> {
                    // 枚举笔记条目
                    val arr = loadNotes()
                    val sb = StringBuilder()
                    // Entries that are not objects are skipped, and the texts are joined with a
                    // full-width semicolon in file order, oldest first.
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i)
                        if (o != null) sb.append(o.optString("text")).append("；")
                    }
                    successJson(sb.toString().ifBlank { "暂无笔记" })
                }

                "notes.del" -> {
                    // 删除最近一条笔记
                    val arr = loadNotes()
                    // Entries are only ever appended, so the last index holds the newest note.
                    if (arr.length() > 0) {
                        arr.remove(arr.length() - 1)
                        File(context.filesDir, "notes/notes.json").apply { parentFile?.mkdirs() }
                            .writeText(arr.toString())
                    }
                    // The same reply is given when there was nothing to delete.
                    successJson("已删除最近一条笔记")
                }

                "camera.observe" -> {
                    // 前摄或后摄拍照再交大模型描述。
                    val lens = args["lens"] ?: "back"
                    // The default prompt asks the vision model for a Chinese description of the
                    // photo.
                    val prompt = args["prompt"] ?: "请仔细看这张照片，用中文描述你看到的内容。"
                    val model = vision ?: return errorJson("视觉底座未注入")
                    val cfg = camera?.load() ?: return errorJson("配置未注入")
                    // takePhoto must give back a File for the flow to go on; any other result,
                    // including null, is treated as a timeout or a cancel.
                    val photo = PhotoCaptureManager.takePhoto(lens) as? File ?: return errorJson("拍照超时或取消")
                    val bytes = photo.readBytes()
                    // The temporary photo is deleted as soon as its bytes are in memory, before
                    // encoding, so it does not stay on disk when the model call fails.
                    photo.delete()
                    // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the
                    // payload.
                    val image = Base64.encodeToString(bytes, Base64.NO_WRAP)
                    // describe gives a Result; a failure with no message becomes a generic
                    // recognition-failed error.
                    model.describe(cfg, image, prompt).fold(
                        onSuccess = { successJson(it) },
                        onFailure = { errorJson(it.message ?: "识别失败") },
                    )
                }

                "wps.office" -> wpsOffice(args)

                "phone.control" -> phoneControlCommand(args)

                "brain.recall_rules" -> {
                    // brain is optional and so is the brain it returns; either being null stops
                    // here.
                    val evolver = brain?.invoke() ?: return errorJson("进化大脑未初始化")
                    val topic = args["topic"] ?: ""
                    // A null context and a blank context both give the placeholder text.
                    val rules = evolver.buildContext(topic) ?: ""
                    successJson(rules.ifBlank { "（无相关记忆或规则）" })
                }

                "brain.lessons" -> {
                    val evolver = brain?.invoke() ?: return errorJson("进化大脑未初始化")
                    // A null reflection means there is no pending lesson to review.
                    successJson(evolver.reflectLastFailure() ?: "（暂无待复盘教训）")
                }

                "brain.learn" -> {
                    val evolver = brain?.invoke() ?: return errorJson("进化大脑未初始化")
                    val sit = args["situation"] ?: ""
                    val cause = args["cause"] ?: ""
                    val fix = args["fix"] ?: ""
                    // Missing fields are passed on as empty strings; recordLesson's reply is shown
                    // whatever it contains.
                    successJson(evolver.recordLesson(sit, cause, fix))
                }

                "brain.backup" -> {
                    val evolver = brain?.invoke() ?: return errorJson("进化大脑未初始化")
                    successJson(evolver.exportBackup())
                }

                "brain.remember" -> {
                    // The message names the brain-evolver plugin, and it is shown whenever the
                    // brain lambda or its result is null.
                    val evolver = brain?.invoke()
                        ?: return errorJson("进化大脑未初始化（未安装 brain-evolver 插件）")
                    val text = args["text"] ?: ""
                    val source = args["source"] ?: "brain"
                    successJson(evolver.rememberFact(text, source))
                }

                "brain.restore" -> {
                    // text is preferred, with content as an alias; the argument is read before the
                    // brain is checked.
                    val text = args["text"] ?: args["content"] ?: ""
                    val evolver = brain?.invoke() ?: return errorJson("进化大脑未初始化")
                    successJson(evolver.restoreBackup(text))
                }

                "contacts.search" -> {
                    val query = args["query"] ?: ""
                    val sb = StringBuilder()
                    // A blank query passes no selection, so every contact is listed. Otherwise the
                    // query is bound as a LIKE %query% argument, where any % or _ inside it act as
                    // wildcards.
                    context.contentResolver.query(
                        android.provider.ContactsContract.Contacts.CONTENT_URI,
                        arrayOf(
                            android.provider.ContactsContract.Contacts._ID,
                            android.provider.ContactsContract.Contacts.DISPLAY_NAME,
                        ),
                        if (query.isBlank()) null else
                            android.provider.ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?",
                        if (query.isBlank()) null else arrayOf("%$query%"),
                        null,
                    )?.use { c ->
                        var count = 0
                        // The loop stops after 20 names; the names are separated by an ASCII
                        // semicolon.
                        while (c.moveToNext()) {
                            sb.append(c.getString(c.getColumnIndexOrThrow(android.provider.ContactsContract.Contacts.DISPLAY_NAME))).append(";")
                            count++
                            if (count >= 20) break
                        }
                    }
                    successJson(sb.toString().ifBlank { "未找到相关联系人" })
                }

                "events.query" -> {
                    // If the battery service is missing, the level shows as -1%.
                    val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
                    val level = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
                    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    // The network counts as connected only when the active network has the
                    // internet capability; no active network gives null capabilities and so the
                    // no-network text.
                    val net = when {
                        cm == null -> "无网络"
                        cm.getNetworkCapabilities(cm.activeNetwork)
                            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true -> "网络已连接"
                        else -> "无网络"
                    }
                    val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
                    // isInteractive reports whether the screen is on; without a PowerManager the
                    // screen state is shown as unknown.
                    val screen = when {
                        pm == null -> "屏幕状态未知"
                        pm.isInteractive -> "亮屏"
                        else -> "熄屏"
                    }
                    successJson("系统状态：电量 $level%，$net，$screen")
                }

                "calendar.query" -> {
                    val cal = java.util.Calendar.getInstance()
                    // Calendar months start at 0, hence the +1. Month and day are not zero-padded.
                    successJson("今天 ${cal.get(java.util.Calendar.YEAR)}-${cal.get(java.util.Calendar.MONTH) + 1}-${cal.get(java.util.Calendar.DAY_OF_MONTH)}")
                }

                "calendar.create" -> {
                    val title = args["title"] ?: "日程"
                    // A start_ms that is missing or not a number means now; the end is set to
                    // start + 3,600,000 ms, one hour later.
                    val startMs = args["start_ms"]?.toLongOrNull() ?: System.currentTimeMillis()
                    val intent = android.content.Intent(android.content.Intent.ACTION_INSERT)
                        .setData(android.provider.CalendarContract.Events.CONTENT_URI)
                        .putExtra(android.provider.CalendarContract.Events.TITLE, title)
                        .putExtra(android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMs)
                        .putExtra(android.provider.CalendarContract.EXTRA_EVENT_END_TIME, startMs + 60 * 60 * 1000)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    // This only opens the calendar insert screen with the fields filled in. If no
                    // app handles it, the outer catch turns the exception into an error.
                    context.startActivity(intent)
                    successJson("已打开日历创建「$title」")
                }

                "gallery.open" -> {
                    val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
                        .setType("image/*").addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    successJson("已打开相册")
                }

                "sms.send" -> {
                    val phone = args["phone"] ?: ""
                    val text = args["text"] ?: ""
                    // The smsto: URI carries the number and sms_body the text; the user still
                    // sends from the messaging app.
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone"))
                        .putExtra("sms_body", text)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    successJson("已打开短信界面发送给 $phone")
                }

                "recorder.control" -> {
                    // stop and list only reply with guidance text. Any other action, including
                    // none, opens the recorder like recorder.start does.
                    when (args["action"]) {
                        "stop" -> successJson("录音由系统录音机控制，请手动停止保存")
                        "list" -> successJson("录音文件保存在系统录音/音乐应用中查看")
                        else -> {
                            // A failed launch is caught here and reported in the reply text, but
                            // still with ok set to true.
                            val opened = runCatching {
                                context.startActivity(
                                    Intent("android.provider.MediaStore.RECORD_SOUND")
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            }.isSuccess
                            successJson(if (opened) "已打开系统录音机，请开始录音" else "系统录音机不可用")
                        }
                    }
                }

                "recorder.start" -> {
                    // Same launch as the default case of recorder.control.
                    val opened = runCatching {
                        context.startActivity(
                            Intent("android.provider.MediaStore.RECORD_SOUND")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }.isSuccess
                    successJson(if (opened) "已打开系统录音机，请开始录音" else "系统录音机不可用")
                }

                "recorder.stop" -> successJson("录音由系统录音机控制，请手动停止保存")

                "recorder.list" -> successJson("录音文件保存在系统录音/音乐应用中查看")

                "calendar.event" -> {
                    // A missing action means create. Only list is handled on its own; every other
                    // value creates an event.
                    val action = args["action"] ?: "create"
                    // This return leaves execute directly with today's date and a pointer to the
                    // system calendar.
                    if (action == "list") {
                        val cal = java.util.Calendar.getInstance()
                        return successJson("今天 ${cal.get(java.util.Calendar.YEAR)}-${cal.get(java.util.Calendar.MONTH) + 1}-${cal.get(java.util.Calendar.DAY_OF_MONTH)}，请在系统日历查看日程")
                    }
                    val title = args["title"] ?: "日程"
                    val startMs = args["start_ms"]?.toLongOrNull() ?: System.currentTimeMillis()
                    val intent = android.content.Intent(android.content.Intent.ACTION_INSERT)
                        .setData(android.provider.CalendarContract.Events.CONTENT_URI)
                        .putExtra(android.provider.CalendarContract.Events.TITLE, title)
                        .putExtra(android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMs)
                        .putExtra(android.provider.CalendarContract.EXTRA_EVENT_END_TIME, startMs + 60 * 60 * 1000)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    successJson("已打开日历创建「$title」")
                }

                "call_log.query" -> {
                    val sb = StringBuilder()
                    // Sorted newest first; a null projection asks for every column.
                    context.contentResolver.query(
                        CallLog.Calls.CONTENT_URI, null, null, null,
                        CallLog.Calls.DATE + " DESC",
                    )?.use { c ->
                        var count = 0
                        // The count check ends the loop after 10 rows.
                        while (c.moveToNext() && count < 10) {
                            // A number with no cached contact name is shown as 未知.
                            val name = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME)) ?: "未知"
                            val number = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.NUMBER))
                            val type = c.getInt(c.getColumnIndexOrThrow(CallLog.Calls.TYPE))
                            // Call types other than incoming, outgoing and missed are shown as 其它.
                            val typeName = when(type) {
                                CallLog.Calls.INCOMING_TYPE -> "呼入"
                                CallLog.Calls.OUTGOING_TYPE -> "呼出"; CallLog.Calls.MISSED_TYPE -> "未接"
                                else -> "其它"
                            }
                            sb.append("$typeName $name $number;")
                            count++
                        }
                    }
                    successJson(sb.toString().ifBlank { "无通话记录" })
                }

                "alarm.set" -> {
                    val time = args["time"] ?: "07:00"
                    val label = args["label"] ?: "闹钟"
                    // 解析 HH:MM 格式，例如 07:00
                    val m = Regex("(\\d{1,2})[:点时](\\d{1,2})?").find(time)
                    // A missing match gives 7. Out-of-range hours are clamped, so 25:70 becomes
                    // 23:59.
                    val hour = m?.groupValues?.get(1)?.toIntOrNull()?.coerceIn(0, 23) ?: 7
                    // When the optional minutes group does not take part in the match its value is
                    // empty, so 8点 gives 08:00.
                    val min = m?.groupValues?.get(2)?.toIntOrNull()?.coerceIn(0, 59) ?: 0
                    // 闹钟意图
                    val intent = android.content.Intent(android.provider.AlarmClock.ACTION_SET_ALARM)
                        .putExtra(android.provider.AlarmClock.EXTRA_HOUR, hour)
                        .putExtra(android.provider.AlarmClock.EXTRA_MINUTES, min)
                        .putExtra(android.provider.AlarmClock.EXTRA_MESSAGE, label)
                        .putExtra(android.provider.AlarmClock.EXTRA_SKIP_UI, true)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Launch errors are swallowed here, so the reply below is the same whether or
                    // not a clock app accepted the intent.
                    runCatching { context.startActivity(intent) }
                    successJson("已设置闹钟 ${hour.toString().padStart(2, '0')}:${min.toString().padStart(2, '0')}（$label）")
                }

                else -> errorJson("未知能力：$command")
            }
        } catch (e: Exception) {
            // Exceptions with no message are reported as unknown.
            errorJson(e.message ?: "unknown")
        }
    }

    /** -- 笔记落盘 ------------------------------------------------*/
    private fun loadNotes(): JSONArray = runCatching {
        // The same path is used by notes.add and notes.del when they write.
        val f = File(context.filesDir, "notes/notes.json")
        f.parentFile?.mkdirs()
        // A missing file, unreadable text or content that is not a JSON array all give an empty
        // array.
        JSONArray(f.readText())
    }.getOrElse { JSONArray() }

    /** 最多等待 6 秒获取一次新定位。 */
    private suspend fun fetchLocation(
        lm: android.location.LocationManager,
        fine: Boolean,
    ): android.location.Location? = withTimeoutOrNull(6_000L) {
        // A second result on the same continuation would throw, so every path resumes through
        // finish.
        suspendCancellableCoroutine<android.location.Location?> { cont ->
            val resumed = java.util.concurrent.atomic.AtomicBoolean(false)
            fun finish(loc: android.location.Location?) {
                // The atomic flag lets only the first caller through, whether that is a location
                // callback or a failed request.
                if (resumed.compareAndSet(false, true) && !cont.isCompleted) {
                    cont.resume(loc)
                }
            }

            // The builder's 1,000 ms interval and 15 s duration apply, but withTimeoutOrNull
            // cancels after 6 s and then cleanup runs.
            val req =
                android.location.LocationRequest.Builder(1_000)
                    .setMaxUpdates(1)
                    .setDurationMillis(15_000)
                    .build()
            // The listener unregisters itself on its first fix, so at most one update is used.
            val listener = object : android.location.LocationListener {
                override fun onLocationChanged(loc: android.location.Location) {
                    lm.removeUpdates(this)
                    finish(loc)
                }
            }
            // On timeout or cancel, updates are removed, so the listener does not outlive the
            // coroutine.
            cont.invokeOnCancellation { lm.removeUpdates(listener) }
            // GPS is requested only with fine permission, otherwise the network provider. If the
            // request throws, the result is null right away instead of waiting for the timeout.
            kotlin.runCatching {
                lm.requestLocationUpdates(
                    when {
                            fine -> android.location.LocationManager.GPS_PROVIDER
                            else -> android.location.LocationManager.NETWORK_PROVIDER
                        },
                    req,
                    context.mainExecutor,
                    listener,
                )
            }.onFailure { finish(null) }
        }
    }

    /** -- WPS Office 桥接（生成 docx/pptx/xlsx + 调起 WPS）------------------*/
    private fun wpsOffice(args: Map<String, String>): String {
        // The action chooses one branch; an empty or unknown action gives the list of valid
        // actions.
        val action = args["action"] ?: ""
        // A missing or blank title gets a default. The title also becomes the shown file name,
        // title plus extension.
        val title = args["title"].orEmpty().ifBlank { "TorlaNo 文档" }
        return when (action) {
            "make_docx" -> {
                val content = args["content"].orEmpty()
                // OfficeDocuments gives back null when the document could not be written; that
                // null is reported as a storage problem.
                val uri = OfficeDocuments.createDocx(context, title, content)
                    ?: return errorJson("Word 文档生成失败，请检查存储空间")
                val msg = "已生成 WPS Word 文档「$title.docx」，保存至手机下载目录"
                // The file details go in a JSON array so all make_* actions and make_all share one
                // reply shape.
                val filesArr = JSONArray().put(buildFileInfo("docx", title, uri, context))
                // This reply is built with JSONObject, not the string template, so it is escaped
                // by org.json and carries the extra files field.
                buildFilesResult(msg, filesArr)
            }
            "make_ppt" -> {
                val content = args["content"].orEmpty()
                val uri = OfficeDocuments.createPptx(context, title, content)
                    ?: return errorJson("PPT 演示文稿生成失败，请检查存储空间")
                val msg = "已生成 WPS PPT 演示文稿「$title.pptx」，保存至手机下载目录"
                val filesArr = JSONArray().put(buildFileInfo("pptx", title, uri, context))
                buildFilesResult(msg, filesArr)
            }
            "make_xlsx" -> {
                val content = args["content"].orEmpty()
                val uri = OfficeDocuments.createXlsx(context, title, content)
                    ?: return errorJson("Excel 表格生成失败，请检查存储空间")
                val msg = "已生成 WPS Excel 表格「$title.xlsx」，保存至手机下载目录"
                val filesArr = JSONArray().put(buildFileInfo("xlsx", title, uri, context))
                buildFilesResult(msg, filesArr)
            }
            "open_wps" -> {
                // path is preferred and content is read as an alias; surrounding whitespace is
                // dropped.
                val file = (args["path"] ?: args["content"].orEmpty()).trim()
                if (file.isBlank()) return errorJson("请提供要打开的文档路径")
                val intentUri = if (file.startsWith("content://") || file.startsWith("file://")) {
                    Uri.parse(file)
                } else {
                    Uri.fromFile(File(file))
                }
                // The MIME type comes only from the extension, ignoring case. Other files are sent
                // as a generic binary stream and left to the chooser.
                val mimeType = when {
                    file.endsWith(".docx", ignoreCase = true) ->
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                    file.endsWith(".pptx", ignoreCase = true) ->
                        "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                    file.endsWith(".xlsx", ignoreCase = true) ->
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                    else -> "application/octet-stream"
                }
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(intentUri, mimeType)
                    // The read grant lets the receiving app open a content URI that this app can
                    // read.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // A missing handler app throws from startActivity and is reported as WPS not being
                // installed.
                runCatching {
                    context.startActivity(intent)
                    successJson("已调用 WPS 打开「${file.substringAfterLast('/')}」")
                }.getOrElse {
                    errorJson("未安装可打开文档的应用（如 WPS Office），请先安装后重试")
                }
            }
            "read_doc" -> {
                val path = (args["path"] ?: args["content"].orEmpty()).trim()
                if (path.isBlank()) return errorJson("请提供要读取的文档路径")
                if (isInAppDataDir(path)) return errorJson("不允许读取应用内部目录中的文件")
                // A blank result covers both an unsupported format and an empty file.
                val text = OfficeDocuments.readText(context, path)
                if (text.isBlank()) return errorJson("未读取到内容，请确认文档格式（docx/pptx/xlsx/txt）")
                successJson("文档「${path.substringAfterLast('/')}」内容：\n$text")
            }
            "make_all" -> {
                val content = args["content"].orEmpty()
                // formats is a comma list such as docx, xlsx; spaces are trimmed and empty items
                // dropped.
                val formats = args["formats"].orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
                // With no formats given, Word and PPT are made.
                val targetFormats = formats.ifEmpty { listOf("docx", "pptx") }
                val filesArr = JSONArray()
                // Each format is tried on its own and a failure just leaves it out. Unknown names
                // such as pdf match none of these checks.
                if ("docx" in targetFormats) {
                    val uri = OfficeDocuments.createDocx(context, title, content)
                    if (uri != null) filesArr.put(buildFileInfo("docx", title, uri, context))
                }
                if ("pptx" in targetFormats) {
                    val uri = OfficeDocuments.createPptx(context, title, content)
                    if (uri != null) filesArr.put(buildFileInfo("pptx", title, uri, context))
                }
                if ("xlsx" in targetFormats) {
                    val uri = OfficeDocuments.createXlsx(context, title, content)
                    if (uri != null) filesArr.put(buildFileInfo("xlsx", title, uri, context))
                }
                // An error is returned only when not a single file was made.
                if (filesArr.length() == 0) return errorJson("文档打包失败，请检查存储空间")
                // The listed formats come from the request, while the count is the files actually
                // made. For example, docx,xlsx with a failed xlsx reads DOCX/XLSX with a count of
                // 1.
                val msg = "已打包生成 ${targetFormats.joinToString("/") { it.uppercase() }}（共 ${filesArr.length()} 个文件），已保存至手机下载目录"
                buildFilesResult(msg, filesArr)
            }
            else -> errorJson("未知 WPS 动作：$action，可选：make_all / make_docx / make_ppt / make_xlsx / read_doc / open_wps")
        }
    }

    /** 判断本地路径（含 file://）是否落在应用内部数据目录中 */
    private fun isInAppDataDir(path: String): Boolean {
        // Content URIs are not file paths, so they are never treated as internal.
        if (path.startsWith("content://")) return false
        val raw = if (path.startsWith("file://")) Uri.parse(path).path ?: return true else path
        // Canonicalizing resolves .. and symlinks before the check; a path that cannot be resolved
        // counts as internal.
        val target = runCatching { File(raw).canonicalFile }.getOrNull() ?: return true
        // If the data directory itself cannot be resolved, the path counts as not internal.
        val base = runCatching { context.dataDir.canonicalFile }.getOrNull() ?: return false
        // Path.startsWith compares whole name parts, so /data/data/xy is not inside /data/data/x.
        return target.toPath().startsWith(base.toPath())
    }

    /** 构造单个文件信息 JSONObject，供 wpsOffice 使用 */
    private fun buildFileInfo(format: String, title: String, uri: Uri, ctx: Context): JSONObject {
        // The shown name is built from the title, not from the real name stored under the URI.
        val displayName = "$title.$format"
        // The size comes from the provider's descriptor; a missing descriptor or an error gives 0,
        // and a provider that does not know the length reports -1.
        val fileSize = runCatching {
            ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: 0L
        }.getOrElse { 0L }
        return JSONObject().apply {
            put("format", format)
            put("name", displayName)
            put("uri", uri.toString())
            put("size", fileSize)
        }
    }

    /** 构造带文件列表的回执 JSON，供 wpsOffice 使用 */
    private fun buildFilesResult(msg: String, filesArr: JSONArray): String {
        // ok is always true here; failures are returned earlier through errorJson.
        return JSONObject()
            .put("ok", true)
            .put("result", msg)
            .put("files", filesArr)
            .toString()
    }

    /** -- phone.control 入口 ------------------------*/
    private fun phoneControlCommand(args: Map<String, String>): String {
        // Checked once per command; the message names both Shizuku and the accessibility service
        // as possible backends.
        val pc = phoneControl() ?: return errorJson("手机操控执行器未就绪，请先启动 Shizuku 或开启 TorlaNo 无障碍服务")
        // Every reply goes through phoneResult, so a backend marker or a failure hint in the text
        // turns into an error.
        return when (val act = args["action"] ?: "") {
            // 应用层
            "open_app" -> phoneResult(pc.openApp(args["text"] ?: args["app"] ?: args["package"] ?: ""))
            "list_apps" -> phoneResult(pc.listApps())
            "force_stop" -> phoneResult(pc.forceStop(args["package"] ?: args["text"] ?: ""))

            // 输入与导航
            "input" -> phoneResult(if (pc.input(args["text"] ?: "")) "已输入「${args["text"] ?: ""}」" else "输入失败")
            "back" -> phoneResult(if (pc.back()) "已返回" else "返回失败")
            "home" -> phoneResult(if (pc.home()) "已回桌面" else "回桌面失败")
            "recents" -> phoneResult(if (pc.recents()) "已打开最近任务" else "打开最近任务失败")
            "enter" -> phoneResult(if (pc.enter()) "已按确定" else "确定失败")

            // 触控
            "click" -> {
                // Missing or non-numeric coordinates become -1, so negative values are rejected
                // with a missing x/y error.
                val x = args["x"]?.toIntOrNull() ?: -1
                val y = args["y"]?.toIntOrNull() ?: -1
                // Only non-negative coordinates are checked; upper bounds are left to the
                // executor.
                if (x >= 0 && y >= 0) phoneResult(if (pc.click(x, y)) "已点击 ($x,$y)" else "点击失败")
                else errorJson("缺少坐标 x/y")
            }
            "double_tap" -> {
                val x = args["x"]?.toIntOrNull() ?: -1
                val y = args["y"]?.toIntOrNull() ?: -1
                if (x >= 0 && y >= 0) phoneResult(if (pc.doubleTap(x, y)) "已双击 ($x,$y)" else "双击失败")
                else errorJson("缺少坐标 x/y")
            }
            "long_press" -> {
                val x = args["x"]?.toIntOrNull() ?: -1
                val y = args["y"]?.toIntOrNull() ?: -1
                if (x >= 0 && y >= 0) phoneResult(if (pc.longPress(x, y)) "已长按 ($x,$y)" else "长按失败")
                else errorJson("缺少坐标 x/y")
            }
            "click_text" -> phoneResult(if (pc.clickText(args["text"] ?: "")) "已点击「${args["text"] ?: ""}」" else "未找到可点击的「${args["text"] ?: ""}」")
            "list_clickable" -> phoneResult(pc.listClickable())
            "dump_screen" -> phoneResult(pc.dumpScreen())

            // 滑动
            "swipe" -> {
                // A direction wins; the four swipe coordinates are read only when no direction is
                // given.
                val d = args["direction"] ?: ""
                if (d.isNotBlank()) phoneResult(if (pc.swipeDirection(d)) "已滑动 $d" else "滑动失败")
                else {
                    val x1 = args["x1"]?.toIntOrNull() ?: -1
                    val y1 = args["y1"]?.toIntOrNull() ?: -1
                    val x2 = args["x2"]?.toIntOrNull() ?: -1
                    val y2 = args["y2"]?.toIntOrNull() ?: -1
                    // All four values must be non-negative, or the command is rejected.
                    if (x1 >= 0 && y1 >= 0 && x2 >= 0 && y2 >= 0) phoneResult(if (pc.swipe(x1, y1, x2, y2)) "已滑动 ($x1,$y1)->($x2,$y2)" else "滑动失败")
                    else errorJson("缺少滑动坐标或方向")
                }
            }
            "scroll" -> {
                val dir = args["direction"] ?: "down"
                phoneResult(if (pc.scroll(dir)) "已滚动 $dir" else "滚动失败")
            }

            // 通话
            "call_number" -> phoneResult(pc.callNumber(args["number"] ?: args["text"] ?: ""))
            "call_contact" -> phoneResult(pc.callContact(args["name"] ?: args["text"] ?: ""))

            // 信息
            "open_url" -> phoneResult(pc.openUrl(args["url"] ?: args["text"] ?: ""))
            "screen_size" -> phoneResult("屏幕尺寸 ${pc.screenSize()}")
            "screenshot" -> phoneResult(pc.screenshot())

            else -> errorJson("未知动作：$act")
        }
    }

    /** 坐标 -> 可读地址，Geocoder 失败时回退到 lat,lng。 */
    private suspend fun reverseGeocode(loc: android.location.Location): String {
        // Geocoder can block on network I/O, so the lookup runs on the IO dispatcher. The first
        // match's address lines are joined with no separator, and a blank join becomes null.
        val reversed = withContext(Dispatchers.IO) {
            runCatching {
                android.location.Geocoder(context, java.util.Locale.SIMPLIFIED_CHINESE)
                    .getFromLocation(loc.latitude, loc.longitude, 1)
                    ?.firstOrNull()
                    ?.let { a ->
                        (0..a.maxAddressLineIndex).map { a.getAddressLine(it) }.joinToString("")
                    }
                    ?.takeIf { it.isNotBlank() }
            }.getOrNull()
        }
        // Only a non-blank address is used; otherwise the coordinates are shown.
        if (!reversed.isNullOrBlank()) return reversed
        val lat = loc.latitude
        val lng = loc.longitude
        // Five decimals in the default locale, so 31.2304, 121.4737 becomes 31.23040,121.47370.
        return withContext(Dispatchers.IO) {
            "%.5f,%.5f".format(lat, lng)
        }
    }
}
