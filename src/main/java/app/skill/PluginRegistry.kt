/*
 * Keeps every known plugin in a list, plus per-id maps for install, enable and config state.
 * install and uninstall change only the maps, so an uninstalled plugin stays listed and can be
 * installed again.
 */
package app.skill

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class PluginRegistry {
    val plugins = CopyOnWriteArrayList<PluginEntry>()
    val installed = ConcurrentHashMap<String, PluginEntry>()
    val enabled = ConcurrentHashMap<String, Boolean>()
    val configs = ConcurrentHashMap<String, ConcurrentHashMap<String, Any>>()
    var installListener: ((String) -> Unit)? = null

    fun register(entry: PluginEntry) {
        // The lock makes the id lookup and the replace-or-append one step, so two registrations of
        // the same id leave a single list entry. An id that is already installed is repointed at
        // the new entry.
        synchronized(plugins) {
            val index = plugins.indexOfFirst { it.manifest.id == entry.manifest.id }
            if (index >= 0) plugins[index] = entry else plugins.add(entry)
            if (installed.containsKey(entry.manifest.id)) {
                installed[entry.manifest.id] = entry
            }
        }
    }

    fun registerAndEnable(entry: PluginEntry) {
        register(entry)
        val id = entry.manifest.id
        // An existing installed entry is kept, and installListener is not called on this path.
        if (!installed.containsKey(id)) installed[id] = entry
        enabled[id] = true
    }

    fun setEnabled(id: String, value: Boolean) {
        if (installed.containsKey(id)) enabled[id] = value
    }

    fun putConfig(id: String, values: Map<String, Any>) {
        configs.getOrPut(id) { ConcurrentHashMap() }.putAll(values)
    }

    fun install(id: String): String {
        val entry = plugins.firstOrNull { it.manifest.id == id }
            ?: return "插件不存在"
        if (installed.containsKey(id)) return "插件已安装"
        return try {
            installed[id] = entry
            enabled[id] = true
            val msg = "${entry.manifest.name}已安装，${entry.manifest.description}"
            installListener?.invoke(msg)
            msg
        } catch (e: Exception) {
            // If installListener throws, the install is rolled back, and any config stored earlier
            // with putConfig is removed with it.
            installed.remove(id)
            enabled.remove(id)
            configs.remove(id)
            "安装失败：${e.message ?: "unknown"}"
        }
    }

    fun uninstall(id: String) {
        if (!installed.containsKey(id)) return
        // Clears the removed entry's runtime state, while the entry object itself stays in
        // plugins.
        installed.remove(id)?.state?.clear()
        enabled.remove(id)
        configs.remove(id)
    }

    fun getManifest(id: String): SkillManifest? {
        return plugins.firstOrNull { it.manifest.id == id }?.manifest
            ?: installed[id]?.manifest
    }
}
