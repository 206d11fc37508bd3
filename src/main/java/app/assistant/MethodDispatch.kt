/*
 * Sends POST, in any letter case, with the body; every other method is sent as GET without it.
 */
package app.assistant

suspend fun methodDispatch(method: String, service: HttpTool, url: String, headers: Map<String, String>, body: String): Result<String?> =
    if (method.equals("POST", true)) service.httpClient.post(url, headers, body)
    else service.httpClient.get(url, headers)
