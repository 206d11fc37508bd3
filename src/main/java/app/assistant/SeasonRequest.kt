/*
 * Fetches season details by season id; a failed request yields null.
 */
package app.assistant

suspend fun seasonRequest(service: HttpTool, seasonId: String, headers: Map<String, String>): String? {
    val url = "https://api.bilibili.com/pgc/view/web/season?season_id=$seasonId"
    return service.httpClient.get(url, headers).getOrNull()
}
