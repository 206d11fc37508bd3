/*
 * Runs the request block and turns a failed result into null.
 */
package app.assistant

suspend fun requestWrapper(block: suspend () -> kotlin.Result<String?>): String? =
    block().getOrNull()
