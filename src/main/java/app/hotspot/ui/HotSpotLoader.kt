package app.hotspot.ui

import app.assistant.HotspotItem
import app.plugin.PluginManager
import kotlinx.coroutines.CoroutineScope

// Fetches the hotspot's article and stores it under a "热点：" title
class HotSpotLoader(private val manager: PluginManager, private val request: HotspotItem) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = with(manager) {
    // Stored under the prefixed item title, not the url.
    fetchArticle(request.url, request.title).let { article -> modelRegistry.addDocument("热点：${request.title}", article) }}
}
