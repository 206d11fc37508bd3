package app.speech

suspend fun AsrClient.persistBytesSafe(sid: Long) {
    for (bytes in previewChannel) {
        // Stops once session no longer equals sid; later chunks are not requested.
        if (sid != session) return
        // Failures of a single preview request are ignored
        runCatching { requestPreview(bytes, sid) }
    }
}
