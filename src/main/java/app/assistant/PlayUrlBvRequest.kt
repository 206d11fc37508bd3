/*
 * Fetches play URL data for a video and part id; a failed request yields null.
 */
package app.assistant

suspend fun playUrlBvRequest(service: HttpTool, bvid: String, cid: String, headers: Map<String, String>): String? {
    val url = "https://api.bilibili.com/x/player/playurl?bvid=$bvid&cid=$cid&qn=16&platform=html5&high_quality=1"
    return service.httpClient.get(url, headers).getOrNull()
}
