/*
 * Fetches one plugin's manifest with the given headers, URL-encoding the id, and throws when the
 * request fails.
 */
package app.plugin

import android.net.Uri

class PluginManifestFetcher(private val appServices: PluginManager, private val baseUrl: String, private val pluginId: String, private val headers: Map<String, String>) {
    suspend fun fetch() = appServices.cacheStore.get("$baseUrl/api/plugins/${Uri.encode(pluginId)}/manifest", headers).getOrThrow()
}
