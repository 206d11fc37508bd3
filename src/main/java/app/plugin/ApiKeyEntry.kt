package app.plugin

/** The stored model key: the provider it belongs to, the key, and the base URL and model saved with it. */
data class ApiKeyEntry(val provider: String, val key: String, val baseUrl: String, val model: String)
