package app.hotspot.ui

import app.assistant.HotspotItem
import app.plugin.PluginManager

// Fetches the hotspot's article and stores it under a "热点：" title
suspend operator fun PluginManager.invoke(request:HotspotItem){
    // Stored under the prefixed item title, not the url.
    fetchArticle(request.url, request.title).let { article -> getModelRegistry().addDocument("热点：${request.title}", article) }}
