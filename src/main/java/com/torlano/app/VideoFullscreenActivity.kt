package com.torlano.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import app.audio.VideoPlayerView
import org.json.JSONArray

/**
 * Plays the big screen's videos full screen. Extras (VideoLaunchAction): "videos", a JSON array of
 * {url, title} whose first entry is the clip that was playing; "startPos", where that clip goes on,
 * in milliseconds; "ts", the launch time, so that each launch counts as a new request.
 * A clip that ends or cannot be played hands over to the next one; after the last the page closes.
 */
class VideoFullscreenActivity : ComponentActivity() {
    private lateinit var player: VideoPlayerView
    private var urls: List<String> = emptyList()
    private var index = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        player = VideoPlayerView(this)
        player.fitMode = true
        player.setOnSkipSource { next() }
        player.setOnCompletion { next() }
        setContentView(player)
        open(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        open(intent)
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }

    private fun open(intent: Intent) {
        val array = runCatching { JSONArray(intent.getStringExtra("videos") ?: "[]") }.getOrDefault(JSONArray())
        urls = (0 until array.length())
            .map { array.optJSONObject(it)?.optString("url").orEmpty() }
            .filter { it.isNotBlank() }
        index = 0
        if (urls.isEmpty()) {
            finish()
            return
        }
        player.load(urls[0], HEADERS, intent.getIntExtra("startPos", 0))
    }

    private fun next() {
        index++
        if (index >= urls.size) {
            finish()
            return
        }
        // The start position belongs to the first clip only.
        player.load(urls[index], HEADERS, 0)
    }

    companion object {
        /** The same request headers as the big screen's inline player. */
        val HEADERS = mapOf(
            "Referer" to "https://www.bilibili.com/",
            "User-Agent" to
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Safari/537.36"
        )
    }
}
