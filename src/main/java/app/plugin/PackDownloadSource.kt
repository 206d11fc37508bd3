package app.plugin

import app.api.ApiClient
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Where an official companion pack (a zip) is fetched after the platform has confirmed that the
 * account owns it: GET {platform}/api/skills/{id}/download with the platform token.
 */
class PackDownloadSource(private val api: ApiClient, private val packId: String) {

    /** The pack's bytes, or null when not logged in, on an HTTP error or an empty body. */
    suspend fun download(): ByteArray? = runCatching {
        val token = api.getPlatformToken()?.takeIf { it.isNotBlank() } ?: return null
        val req = Request.Builder()
            .url("${api.getBaseUrl().trimEnd('/')}/api/skills/$packId/download")
            .header("Authorization", "Bearer $token")
            .build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) null else r.body?.bytes()?.takeIf { it.isNotEmpty() }
        }
    }.getOrNull()

    private companion object {
        val http = OkHttpClient()
    }
}
