/*
 * Pairs a manifest with a thread-safe map of per-plugin runtime state.
 */
package app.skill

import java.util.concurrent.ConcurrentHashMap

class PluginEntry(val manifest: SkillManifest) {
    val state = ConcurrentHashMap<String, Any?>()
}
