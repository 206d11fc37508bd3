/*
 * Two-argument callback whose behaviour is chosen by kind. Kind 0 builds a JSON playlist from the
 * agent's search videos and opens the fullscreen video activity. Any other kind writes boot
 * settings to preferences and clears a state flag. The context, the state and both arguments are
 * cast to match the kind.
 */
package app.hotspot.ui

import app.agent.AgentState
import app.agent.SearchItem
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.torlano.app.VideoFullscreenActivity
import org.json.JSONArray
import org.json.JSONObject

class VideoLaunchAction(
    val context: Any,
    val state: State<*>,
    val kind: Int
) : Function2<Any, Any, Unit> {
    override fun invoke(p1: Any, p2: Any) {
        when (kind) {
            0 -> {
                val url = p1 as String
                val start = p2 as Int
                val c = context as Context
                val videosState = (state.value as AgentState).searchVideos.filterIsInstance<SearchItem>()
                // The current URL goes first as "continue playing", followed by the other non-blank videos.
                val arr = JSONArray()
                val all = mutableListOf<SearchItem>()
                // Skips blank URLs and the current URL, so the current video appears only once, as
                // the first entry.
                videosState.forEach { v -> if (!v.url.isBlank() && v.url != url) all.add(v) }
                // Example: url "a" with videos a, b and a blank one gives [a "继续播放", b]; with a
                // blank url the array is just [b].
                if (!url.isBlank()) arr.put(JSONObject().put("url", url).put("title", "继续播放"))
                all.forEach { arr.put(JSONObject().put("url", it.url).put("title", it.title)) }
                // With nothing to play, no activity is started.
                if (arr.length() == 0) return
                runCatching {
                    val i = Intent(c, VideoFullscreenActivity::class.java)
                        .putExtra("videos", arr.toString())
                        .putExtra("startPos", start)
                        .putExtra("ts", System.currentTimeMillis())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Any exception from building or starting the intent is swallowed by
                    // runCatching.
                    c.startActivity(i)
                }
            }
            else -> {
                val n = p1 as String
                val w = p2 as Boolean
                // Sets the done flag, the name and the wake mode in one editor, so they are saved
                // together.
                val packed = (context as SharedPreferences).edit().putBoolean("boot_done", true)
                    .putString("boot_name", n)
                    .putBoolean("boot_wake_mode", w)
                // apply writes asynchronously, and the state flag is cleared right after without
                // waiting for the write.
                packed.apply()
                (state as MutableState<Boolean>).value = false
            }
        }
    }
}
