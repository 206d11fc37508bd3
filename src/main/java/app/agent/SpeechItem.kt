/*
 * Pairs a piece of speech text with a numeric token.
 */
package app.agent

internal data class SpeechItem(val token: Long, val text: String)
