/*
 * Serves two unrelated callbacks that reuse the same untyped fields, with kind deciding their
 * meaning. Kind 0 handles one line of a server-sent event stream: it gathers data lines in a
 * shared StringBuilder and passes each finished event to TtsStreamClient.dispatchEvent, together
 * with the shared done flag and refs. Every other kind builds a VideoPlayerView from a Context,
 * publishes it through a MutableState, configures it and loads the session URL.
 */
package app.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.audio.VideoPlayerView
import app.models.Session
import app.startup.SkipSourceHandler
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class SseLineProcessor(
    val holder: Any?,
    val buffer: Any?,
    val extras: Any?,
    val sink: Any?,
    val names: Any?,
    val callback: Any?,
    val kind: Int,
) : Function1<Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(args: Any?): Any? {
        return when (kind) {
            // Collects "data:" lines and hands the event on at each blank line;
            // returns whether reading should go on.
            0 -> {
                val payload = args as String
                val isDone = holder as Ref.BooleanRef
                var result = false
                // Once the done flag is set, every later line is ignored and the result is false.
                if (!isDone.element) {
                    val buf = buffer as StringBuilder
                    if (payload.startsWith("data:")) {
                        // Several data lines are trimmed and joined with no separator, so "data:
                        // {\"a\"" followed by "data: :1}" gives {"a":1}.
                        buf.append(payload.removePrefix("data:").trim())
                    } else if (payload.isBlank()) {
                        val event = buf.toString()
                        TtsStreamClient.dispatchEvent(
                            isDone,
                            extras as TtsStreamClient,
                            sink as Ref.ObjectRef<*>,
                            names as Ref.BooleanRef,
                            callback as Function1<Unit, Unit>,
                            event,
                        )
                        // The buffer is cleared after dispatch so that the next event starts
                        // empty. Lines that are neither data nor blank are dropped.
                        buf.setLength(0)
                    }
                    // dispatchEvent may set the done flag, and reading stops as soon as it does.
                    result = !isDone.element
                }
                result
            }
            else -> {
                val ctx = args as Context
                val player = VideoPlayerView(ctx)
                (holder as MutableState<VideoPlayerView?>).value = player
                player.fitMode = true
                player.minWidth = 640
                player.minHeight = 360
                player.setOnSkipSource(SkipSourceHandler(sink as CoroutineScope, names as List<*>, callback as MutableIntState, 1))
                // The session URL is loaded together with the captured string map and a start
                // argument of 0.
                player.setSource((buffer as Session).url, extras as Map<String, String>, 0)
                player
            }
        }
    }
}
