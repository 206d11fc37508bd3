package app.agent

/**
 * Describes one work file by its format, name, uri and size.
 */
internal data class WorkFile(val format: String, val name: String, val uri: String, val size: Long)
