/*
 * Requests the official skills list, manifests included, with a bearer token, and returns the
 * response body or null when the request fails.
 */
package app.plugin

// --- 服务器官方技能列表（云端拉取） ---

class OfficialSkillsFetcher(
    private val appServices: PluginManager,
    private val baseUrl: String,
    private val apiToken: String,
) {
    suspend fun fetch(): String? {
        val r = appServices.cacheStore.get(
            "$baseUrl/api/skills?type=official&withManifest=1",
            mapOf("Authorization" to "Bearer $apiToken"),
        )
        return r.getOrNull()
    }
}
