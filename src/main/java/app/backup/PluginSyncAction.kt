package app.backup

import androidx.compose.runtime.MutableState
import app.plugin.PluginManager
import app.skill.PluginEntry
import app.skill.SkillManifest

/** Copies each plugin's non-empty config from the repository into the plugin store. */
suspend fun syncPluginConfigsToPhone(s: PluginManager, ids: Set<String>) {
  for (pid in ids) {
    val cfg = s.aiService.fetchPluginConfig(pid)
    // Empty configs are skipped, so the store is never given an empty config.
    if (cfg.isNotEmpty()) s.audioPlayer.putConfig(pid, cfg)
  }
}

/**
 * Syncs the plugin list from the platform: checks the registration flag, fetches plugins (falling
 * back to the local list), then for each manifest either adds a fresh entry (registered) or
 * merges it into the existing stored entry. Finally sets the status to "empty" or "ok".
 */
class PluginSyncAction(
  private val settings: PluginManager,
  private val loading: MutableState<Set<String>>,
  private val loading2: MutableState<Boolean>,
  private val plugins: MutableState<List<SkillManifest>>,
  private val status: MutableState<String>
) {
    /** Loads the registration flag and plugin list, then sets the final status. */
    suspend fun execute() {
    // Copy the config of every plugin in the set into the store first.
    syncPluginConfigsToPhone(settings, loading.value)
    // Any exception while reading the token counts as unregistered.
    val reg = runCatching { val k = settings.memoryEngine.getPlatformToken(); !k.isNullOrBlank() }.getOrDefault(false)
    loading2.value = reg
    // Registered: a failed or empty remote fetch falls back to the local list. Unregistered:
    // fetchPlugins is never called.
    val fetched = if (!reg) settings.loadPluginList() else runCatching { settings.fetchPlugins() }.getOrDefault(emptyList()).ifEmpty { settings.loadPluginList() }
    plugins.value = fetched
    for (m in fetched) {
      // Registered adds every manifest as fetched. Unregistered only refreshes manifests already
      // stored, so unknown ids are not added.
      if (reg) { settings.audioPlayer.register(PluginEntry(m)) } else {
        val ex = settings.audioPlayer.getManifest(m.id)
        // Blank or empty fields from m keep the stored value. id, author, permissions, price,
        // assetsUrl, code and maxAssetBytes always come from the stored entry.
        if (ex != null) settings.audioPlayer.register(PluginEntry(SkillManifest(
          id = ex.id,
          name = m.name.ifBlank { ex.name },
          description = m.description.ifBlank { ex.description },
          version = m.version.ifBlank { ex.version },
          author = ex.author,
          category = m.category.ifBlank { ex.category },
          permissions = ex.permissions,
          config = m.config.ifEmpty { ex.config },
          price = ex.price,
          assetsUrl = ex.assetsUrl,
          code = ex.code,
          routingKeywords = m.routingKeywords.ifEmpty { ex.routingKeywords },
          maxAssetBytes = ex.maxAssetBytes
        )))
      }
    }
    // "empty" only when the final list, after any fallback, has no manifests.
    status.value = if (fetched.isEmpty()) "empty" else "ok"
  }
}
