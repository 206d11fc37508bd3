package emotion

/** What the plugin chain made of a user turn: [Replied] with its own answer, [Silent] (swallowed), or [Idle] (pass on). */
sealed interface ChatEvent

/** Nothing handled the turn; it goes on through the normal pipeline. */
data object Idle : ChatEvent

/** The turn was handled without a reply. */
data object Silent : ChatEvent
