package app.audio

/** Posted to the player's handler: kind 2 pauses the clip that is playing, any other kind resumes it. */
class TtsControlTask(private val player: AudioPlayer, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 2) player.pause() else player.resume()
    }
}
