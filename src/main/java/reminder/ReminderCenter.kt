package reminder

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.store.KeyValueStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** 提醒中心：用 AlarmManager 定时，到点由 [ReminderReceiver] 发通知；待触发的提醒存在 KeyValueStore。 */
class ReminderCenter(private val context: Context) {

    data class Reminder(val atMs: Long, val text: String) {
        override fun toString(): String =
            SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(atMs)) + " " + text
    }

    private val store = KeyValueStore(context, "reminders")

    fun schedule(atMs: Long, text: String) {
        val id = reminderId(atMs, text)
        val intent = Intent(context, ReminderReceiver::class.java)
            .putExtra(ReminderReceiver.EXTRA_TEXT, text)
            .putExtra(ReminderReceiver.EXTRA_AT, atMs)
        val pi = PendingIntent.getBroadcast(
            context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
        save(load() + Reminder(atMs, text))
    }

    /** 尚未触发的提醒，按时间先后。 */
    fun list(): List<Reminder> {
        val now = System.currentTimeMillis()
        return load().filter { it.atMs > now }.sortedBy { it.atMs }
    }

    internal fun remove(atMs: Long, text: String) = save(load().filterNot { it.atMs == atMs && it.text == text })

    private fun load(): List<Reminder> = runCatching {
        val arr = JSONArray(store.get("pending") ?: "[]")
        (0 until arr.length()).map { i -> arr.getJSONObject(i).let { Reminder(it.getLong("at"), it.getString("text")) } }
    }.getOrElse { emptyList() }

    private fun save(list: List<Reminder>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("at", it.atMs).put("text", it.text)) }
        store.set("pending", arr.toString())
    }
}

/** The alarm's request code and the notification's id: the time and the text, so two reminders for one time stay apart. */
private fun reminderId(atMs: Long, text: String): Int = (atMs % Int.MAX_VALUE).toInt() * 31 + text.hashCode()

/** 到点的提醒：发一条通知并从待触发列表中移除。 */
class ReminderReceiver : BroadcastReceiver() {
    companion object {
        const val EXTRA_TEXT = "reminder_text"
        const val EXTRA_AT = "reminder_at"
        private const val CHANNEL = "reminders"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val text = intent.getStringExtra(EXTRA_TEXT) ?: "提醒"
        val at = intent.getLongExtra(EXTRA_AT, 0L)
        ReminderCenter(context).remove(at, text)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "提醒", NotificationManager.IMPORTANCE_HIGH))
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("提醒")
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        runCatching { nm.notify(reminderId(at, text), n) }
    }
}
