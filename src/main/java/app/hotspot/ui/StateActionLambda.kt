package app.hotspot.ui

import androidx.compose.runtime.MutableState
import app.audio.VideoPlayerView
import app.models.VoiceTuning

/**
 * Callback whose two state slots mean different things per kind. For 0, 1, 3 and above they hold a
 * player view and a Boolean. For 2 they receive a parameter map and a status text.
 */
class StateActionLambda(
    private val playerState: MutableState<*>,
    private val loadingState: MutableState<*>,
    private val kind: Int,
) : () -> Unit {

    /** Kind-2 constructor: restores the voice tuning defaults. */
    constructor(playerState: MutableState<*>, loadingState: MutableState<*>) : this(playerState, loadingState, 2)

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            // 0 and 3: the player is released if one exists, and the flag is cleared even when
            // there is no player.
            0, 3 -> {
                (playerState.value as VideoPlayerView?)?.release()
                (loadingState as MutableState<Boolean>).value = false
            }
            2 -> {
                // Defaults are restored first so the map below reads the reset values. Insertion
                // order follows params.
                VoiceTuning.resetToDefaults()
                val values = LinkedHashMap<String, Float>()
                for (param in VoiceTuning.params) values[param.key] = VoiceTuning.get(param.key)
                (playerState as MutableState<Any?>).value = values
                (loadingState as MutableState<Any?>).value = "已恢复默认"
            }
            // 1 and the rest: a true flag pauses; a false flag starts playback only if the view is
            // not already playing. Failures from the video view are swallowed.
            else -> {
                val view = (playerState.value as VideoPlayerView?)?.videoView ?: return
                if (loadingState.value as Boolean) {
                    runCatching { view.pause() }
                } else {
                    runCatching { if (!view.isPlaying) view.start() }
                }
            }
        }
    }
}
