package app.agent

/**
 * Pairs an allow or deny outcome with its reason text.
 */
internal data class ToolCallDecision(val allowed: Boolean, val reason: String)
