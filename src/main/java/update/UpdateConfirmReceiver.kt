package update

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment

/**
 * 用户在更新通知上点了「确认安装」：把 UpdateChecker 放进通知的新版本交给系统下载管理器下载，
 * 下载完成的系统通知点开即安装。
 */
class UpdateConfirmReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != ACTION_CONFIRM_UPDATE) return
    val downloadUrl = intent.getStringExtra("downloadUrl")
    if (downloadUrl.isNullOrBlank()) return
    val version = intent.getStringExtra("version").orEmpty()
    val releaseNotes = intent.getStringExtra("releaseNotes").orEmpty()

    val request = DownloadManager.Request(Uri.parse(downloadUrl))
      .setTitle("TorlaNo v$version")
      .setDescription(releaseNotes)
      .setMimeType("application/vnd.android.package-archive")
      .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
      .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "torlano-$version.apk")
    val downloads = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    downloads.enqueue(request)

    // 更新提示已处理
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(9001)
  }

  companion object {
    const val ACTION_CONFIRM_UPDATE = "com.torlano.app.action.CONFIRM_UPDATE"
  }
}
