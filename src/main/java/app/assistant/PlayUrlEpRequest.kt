/*
 * Fetches play URL data for an episode id; a failed request yields null.
 */
package app.assistant

suspend fun playUrlEpRequest(service: HttpTool, epId: String, headers: Map<String, String>): String? {
    val url = "https://api.bilibili.com/pgc/player/web/playurl?ep_id=$epId&qn=64&fnval=0&fourk=0"
    return service.httpClient.get(url, headers).getOrNull()
}
