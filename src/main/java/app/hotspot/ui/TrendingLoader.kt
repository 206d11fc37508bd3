/*
 * Suspends while it sets four Compose states in a fixed order: it turns loading on, decides the
 * hotspot flag from the config, fills items from the fetch or a built-in list, and turns loading
 * off. Fetch failures become null or an empty list. Coroutine cancellation is rethrown instead.
 */
package app.hotspot.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.plugin.PluginManager
import app.assistant.HotspotItem
import kotlin.coroutines.cancellation.CancellationException

/** Loads the hotspot list: checks the engine config for the hotspot capability, fetches the list for the category and falls back to built-in items. */
class TrendingLoader(
    val loading: MutableState<Boolean>,
    val repository: PluginManager,
    val hotspot: MutableState<Boolean>,
    val category: MutableIntState,
    val items: MutableState<List<HotspotItem>>
) {
    suspend fun load() {
        loading.value = true
        // A failed config fetch counts as null, which turns hotspot off below.
        val cfg = runCatching { repository.configSource().fetch() }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()
        // All three must hold: a config exists, it lists "hotspot", and it is enabled.
        hotspot.value = cfg != null && "hotspot" in cfg.capabilities && cfg.enabled
        // When hotspot is off, items are cleared and the category fetch is skipped.
        if (!hotspot.value) { items.value = emptyList(); loading.value = false; return }
        items.value = runCatching { repository.fetchHotspots(category.intValue) }
            .onFailure { if (it is CancellationException) throw it }.getOrElse { emptyList() }
        // Reached both when the fetch fails and when it returns nothing.
        if (items.value.isEmpty()) {
            // Example: category 2 gives the two tech and city items, while 0 or any value other
            // than 1 and 2 gives the default pair.
            items.value = when (category.intValue) {
                1 -> listOf(
                    HotspotItem("AI 短视频创作工具走红", "创作", "88.9万", ""),
                    HotspotItem("智能体开发者大赛启动报名", "AI", "65.3万", "")
                )
                2 -> listOf(
                    HotspotItem("国产大模型全面接入手机生态", "科技", "78.1万", ""),
                    HotspotItem("城市AI交通试点扩至 30 城", "城市", "51.2万", "")
                )
                else -> listOf(
                    HotspotItem("国家发布人工智能产业新政策", "科技", "92.4万", ""),
                    HotspotItem("AI 教育走进乡村课堂", "教育", "43.8万", "")
                )
            }
        }
        loading.value = false
    }
}
