package app.plugin

/** The agent's before-hook for the emotion engine's part of the system prompt (【情感大脑】). */
internal class ReplyHook(private val s: PluginManager) : suspend () -> String? {
    override suspend fun invoke(): String? = s.emotionReplyPrompt()
}
