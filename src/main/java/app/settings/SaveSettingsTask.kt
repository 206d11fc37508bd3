/*
 * Saves the given string through the plugin repository, then refreshes it; if save throws, refresh
 * is skipped.
 */
package app.settings

import app.config.PluginRepository
import kotlinx.coroutines.CoroutineScope

class SaveSettingsTask(private val repository: PluginRepository, private val context: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
    repository.save(context)
    repository.refresh()
}
}
