/*
 * A chat event that carries the text of a reply.
 */
package emotion

data class Replied(val text: String) : ChatEvent
