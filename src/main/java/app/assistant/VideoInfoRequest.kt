/*
 * Fetches video details by video id; a failed request yields null.
 */
package app.assistant

suspend fun videoInfoRequest(service: HttpTool, bvid: String, headers: Map<String, String>): String? {
    val url = "https://api.bilibili.com/x/web-interface/view?bvid=$bvid"
    return service.httpClient.get(url, headers).getOrNull()
}
