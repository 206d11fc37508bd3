package api

import kotlin.jvm.internal.Ref

/**
 * Accumulates SSE `data:` continuation lines into one frame, then dispatches it on a blank line.
 * Returns whether reading should continue.
 */
private class SseLineHandler(
    private val done: Ref.BooleanRef,
    private val dataBuffer: StringBuilder,
    private val event: Ref.ObjectRef<LlmEvent?>,
    private val parser: StreamParser,
    private val eventId: Ref.ObjectRef<String?>,
    private val eventName: Ref.ObjectRef<String?>,
    private val fields: MutableMap<String, String>,
    private val onEvent: (LlmEvent) -> Unit,
    private val retry: Ref.ObjectRef<Long?>,
) : (String) -> Boolean {
    override fun invoke(line: String): Boolean {
        return when {
            // After done, every line returns false and nothing more is buffered.
            done.element -> false
            line.startsWith("data:") -> {
                dataBuffer.append(line.substringAfter("data:").trim()).append('\n')
                true
            }
            // A blank line with an empty buffer falls through and keeps reading.
            line.isBlank() && dataBuffer.isNotEmpty() -> {
                val payload = dataBuffer.toString().trim()
                // Cleared before dispatch, so the next frame starts empty even if handling ends
                // the stream.
                dataBuffer.setLength(0)
                if (payload.isNotEmpty()) {
                    handleStreamLine(done, parser, event, eventId, eventName, fields, onEvent, retry, payload)
                }
                // Reading stops once the frame marks the stream done or leaves an event set.
                !done.element && event.element == null
            }
            // Lines holding a raw JSON object without a `data:` field are buffered like data lines.
            line.isNotBlank() && line.trimStart().startsWith("{") -> {
                dataBuffer.append(line.trim()).append('\n')
                true
            }
            else -> true
        }
    }
}
