/*
 * Checks a configured URL for a newer app version and, when one exists, posts a notification whose
 * tap sends the update details to UpdateConfirmReceiver. checkForUpdate fetches the config on the
 * IO dispatcher, pulls fields out with regexes, and compares the version to the installed
 * versionName; any failure in that step yields null. The notification step is best-effort: a
 * missing permission or an error there still returns the parsed info.
 */
package update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.models.UpdateInfo
import androidx.core.app.NotificationCompat
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * 用来自主迭代更新的功能板块
 */
class UpdateChecker(
  private val context: Context,
  private val settings: () -> String?
) {

  /**
   * One client is reused by every check, and reads may take up to two minutes.
   */
  private val httpClient = OkHttpClient.Builder()
      .connectTimeout(30, TimeUnit.SECONDS)
      .readTimeout(120, TimeUnit.SECONDS)
      .build()

  suspend fun checkForUpdate(): UpdateInfo? {
    val info = withContext(Dispatchers.IO) {
      // A null or blank setting turns the check off without any network call.
      val configUrl = settings.invoke() ?: return@withContext null
      if (configUrl.isBlank()) return@withContext null

      try {
        // Cache-Control no-cache asks caches to revalidate, so a newly published version is seen.
        val req = Request.Builder().url(configUrl).header("Cache-Control", "no-cache").build()
        httpClient.newCall(req).execute().use { res ->
          if (!res.isSuccessful) return@withContext null
          val body = res.body?.string() ?: ""

          // Very simple JSON parsing
          val versionMatch = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]+)\"").matcher(body)
          // version and downloadUrl are required. Only the first match of each key counts, and a
          // value ends at the next double quote.
          val newVersion = if (versionMatch.find()) versionMatch.group(1) ?: return@withContext null else return@withContext null

          // 与当前版本号（本应用的 versionName）比较
          if (compareVersions(newVersion, currentVersion()) <= 0) {
            return@withContext null
          }

          val notesMatch = Pattern.compile("\"releaseNotes\"\\s*:\\s*\"([^\"]*)\"").matcher(body)
          val releaseNotes = if (notesMatch.find()) notesMatch.group(1) ?: "" else ""

          val urlMatch = Pattern.compile("\"downloadUrl\"\\s*:\\s*\"([^\"]+)\"").matcher(body)
          val downloadUrl = if (urlMatch.find()) urlMatch.group(1) ?: return@withContext null else return@withContext null

          val sizeMatch = Pattern.compile("\"fileSizeBytes\"\\s*:\\s*(\\d+)").matcher(body)
          // A missing or unparsable size becomes 0.
          val fileSizeBytes = if (sizeMatch.find()) sizeMatch.group(1)?.toLongOrNull() ?: 0L else 0L

          UpdateInfo(newVersion, releaseNotes, downloadUrl, fileSizeBytes)
        }
      } catch (e: Throwable) {
        // Network, parse and package-lookup failures are all treated as no update.
        null
      }
    } ?: return null

    // 有新版本 → 发送系统通知，提示用户确认
    try {
      val sdkInt = android.os.Build.VERSION.SDK_INT

      // Android 13+ 权限检查
      if (sdkInt >= 33) {
        if (context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
          // 权限未授予，不发通知，普通更新检查仍然有效
          return info
        }
      }

      val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

      val channelId = "torlano_update"
      // The channel is created once and reused on later checks.
      if (notificationManager.getNotificationChannel(channelId) == null) {
        val channel = NotificationChannel(
          channelId,
          "TorlaNo 自我迭代",
          NotificationManager.IMPORTANCE_HIGH
        )
        notificationManager.createNotificationChannel(channel)
      }

      val confirmIntent = Intent(context, UpdateConfirmReceiver::class.java).apply {
        action = "com.torlano.app.action.CONFIRM_UPDATE"
        putExtra("version", info.version)
        putExtra("downloadUrl", info.downloadUrl)
        putExtra("releaseNotes", info.releaseNotes)
        putExtra("fileSizeBytes", info.fileSizeBytes)
      }
      // Request code 9001 with FLAG_UPDATE_CURRENT replaces the extras of an earlier pending
      // broadcast, so only the latest version's details are delivered.
      val pendingIntent = PendingIntent.getBroadcast(
        context, 9001, confirmIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

      val notification = NotificationCompat.Builder(context, channelId).apply {
        setSmallIcon(android.R.drawable.ic_menu_upload)
        setContentTitle("TorlaNo 新版本 v${info.version} 已就绪")
        setContentText("点击「确认安装」下载并安装更新；不点则保持当前版本")
        setStyle(NotificationCompat.BigTextStyle().bigText("版本说明：${info.releaseNotes}"))
        setContentIntent(pendingIntent)
        setAutoCancel(true)
        setPriority(1)
      }.build()

      // Because the id is always 9001, a newer notification replaces the previous one.
      notificationManager.notify(9001, notification)
    } catch (e: Exception) {
      // 通知系统不可用时不影响 check 返回值
    }

    return info
  }

  private fun currentVersion(): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

  private fun compareVersions(v1: String, v2: String): Int {
    // Non-numeric segments count as 0, so "1.2.beta" parses to [1, 2, 0].
    val p1 = v1.split(".").map { s -> s.toIntOrNull() ?: 0 }
    val p2 = v2.split(".").map { s -> s.toIntOrNull() ?: 0 }
    // 只比较前四段
    for (i in 0 until 4) {
      val x = if (i < p1.size) p1[i] else 0
      val y = if (i < p2.size) p2[i] else 0
      if (x != y) return x - y
    }
    return 0
  }
}
