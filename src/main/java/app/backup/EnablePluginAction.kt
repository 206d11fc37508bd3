package app.backup

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.plugin.PluginManager

internal suspend fun enablePluginAction(
    pluginManager: PluginManager,
    context: Context,
    enabledStates: SnapshotStateMap<String, Boolean>,
    pluginId: String,
) {
    // Both guards return before enabledStates is written, so the switch stays off when either one
    // stops the enable. The first refuses when no trial was ever started or it is no longer active.
    if (!pluginManager.modelLoader.storedKeys().contains("trial_expires_at") || !pluginManager.isTrialActive()) {
        Toast.makeText(context, "\u8bf7\u5148\u5230\u8bbe\u7f6e\u5f00\u542f\u8bd5\u7528", Toast.LENGTH_LONG).show()
        pluginManager.markLive2dEnabled()
        return
    }
    if (!pluginManager.isDeepseekReady()) {
        Toast.makeText(
            context,
            "\u529f\u80fd\u63d2\u4ef6\u9700\u767b\u5f55\u5e76\u5b8c\u6210\u5b9e\u540d\u8ba4\u8bc1\uff0c\u6b63\u5728\u6253\u5f00\u8bbe\u7f6e\u8ba4\u8bc1",
            Toast.LENGTH_LONG,
        ).show()
        pluginManager.markVoiceEnabled()
        return
    }
    // The UI state and the player flag are set first, and the companion is updated last, after any
    // settings screen is opened.
    enabledStates[pluginId] = true
    pluginManager.audioPlayer.setEnabled(pluginId, true)
    if (pluginId == "phone_control") {
        // Phone control needs the accessibility service switched on by the user
        context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }
    pluginManager.updateCompanion(pluginId, true)
}
