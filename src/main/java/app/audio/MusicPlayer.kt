/*
 * Plays one song at a time through a MediaPlayer that is prepared asynchronously. play either
 * resumes the loaded song or releases it and prepares a new one. The prepared, completion and
 * error listeners then update the flows. While a song plays, a coroutine on the main dispatcher
 * copies the position into progress every 500 ms; pause and release cancel it.
 */
package app.audio

import android.media.AudioAttributes
import android.media.MediaPlayer
import app.agent.MusicItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Plays the songs of a music search (the big screen's music card). The whole song is loaded before
 * it starts; title, position, length, playing and loading are published as flows.
 * The constructor takes the speech services the container hands over (ServiceFactory index 24).
 */
class MusicPlayer(
    private val ttsStream: Any?,
    private val aiService: Any?,
    private val ttsController: Any?,
    private val agentRunning: () -> Any?,
) {
    private val _nowPlaying = MutableStateFlow("")
    private val _progress = MutableStateFlow(0L)
    private val _duration = MutableStateFlow(0L)
    private val _playing = MutableStateFlow(false)
    private val _loading = MutableStateFlow(false)

    /** Title of the current song. */
    val nowPlaying: StateFlow<String> = _nowPlaying
    /** Position in milliseconds. */
    val progress: StateFlow<Long> = _progress
    /** Length in milliseconds. */
    val duration: StateFlow<Long> = _duration
    val playing: StateFlow<Boolean> = _playing
    val loading: StateFlow<Boolean> = _loading

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var player: MediaPlayer? = null
    private var current: MusicItem? = null
    private var ticker: Job? = null

    /** Plays [item]; the song already loaded resumes where it was paused. */
    internal fun play(item: MusicItem) {
        val loaded = player
        // The same URL with a player still present resumes rather than reloads. A song that is
        // still loading, or one already playing, is left as it is.
        if (loaded != null && current?.url == item.url) {
            if (!_loading.value && !loaded.isPlaying) {
                loaded.start()
                _playing.value = true
                startTicker()
            }
            return
        }
        // For any other song, the old player and its ticker are dropped first, so at most one
        // MediaPlayer exists.
        release()
        current = item
        _nowPlaying.value = item.title
        _progress.value = 0L
        _duration.value = item.duration.toLong()
        // A blank URL keeps the title and catalog length shown but creates no player, so playing
        // stays false.
        if (item.url.isBlank()) return
        _loading.value = true
        val mp = MediaPlayer()
        player = mp
        mp.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        mp.setOnPreparedListener {
            _loading.value = false
            // Only a positive length from the player replaces the catalog length.
            if (it.duration > 0) _duration.value = it.duration.toLong()
            it.start()
            _playing.value = true
            startTicker()
        }
        mp.setOnCompletionListener {
            _playing.value = false
            // Snaps the bar to the end, since the last tick can lag by up to 500 ms. The player is
            // kept, so play with the same item calls start() on it again.
            _progress.value = _duration.value
            ticker?.cancel()
        }
        mp.setOnErrorListener { _, _, _ ->
            _loading.value = false
            _playing.value = false
            ticker?.cancel()
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            release()
            true
        }
        // setDataSource can throw for a bad URL. The failure clears loading and releases the
        // player instead of propagating.
        runCatching {
            mp.setDataSource(item.url)
            mp.prepareAsync()
        }.onFailure { _loading.value = false; release() }
    }

    fun pause() {
        // The flags and ticker are reset even when no player exists.
        player?.let { if (it.isPlaying) it.pause() }
        _playing.value = false
        ticker?.cancel()
    }

    private fun startTicker() {
        // The earlier ticker is cancelled first, so a repeated start keeps one loop.
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) {
                // player is re-read on each tick; while it is null the loop only waits.
                player?.let { _progress.value = it.currentPosition.toLong() }
                delay(500L)
            }
        }
    }

    private fun release() {
        ticker?.cancel()
        // Errors from a player in an odd state are swallowed here.
        player?.let { runCatching { it.reset(); it.release() } }
        player = null
        // Clearing current makes the next play of the same URL reload from the start.
        current = null
        _playing.value = false
        _loading.value = false
    }
}
