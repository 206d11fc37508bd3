/*
 * While listening, each non-blank partial is shown after the text committed earlier in the hold,
 * joined by a space, in the hold preview; it never sends anything.
 */
package app.speech

/** PTT 期间：监听会话中间态，仅做拼接，不在此触发发送。 */
internal suspend fun EngineState.observeSession() {
    recognizer.partialTextFlow.collect { partial ->
        if (!phase.isListening || partial.isBlank()) return@collect
        holdState.updateAndGet {
            val committed =
                it.committedWhileHolding
                    .takeIf { t -> t.isNotBlank() }
                    ?.let { t -> "$t " }
                    .orEmpty()
            it.copy(partialText = committed + partial)
        }
        ui.refreshChatVoiceHoldPreview(holdState.get(), phase.isListening)
    }
}
