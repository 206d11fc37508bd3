package app.io

import api.LlmClient2

/** GETs [url] with the app's HTTP client and returns the body text. */
suspend fun fetchText(http: LlmClient2, url: String): Result<String> = http.get(url)
