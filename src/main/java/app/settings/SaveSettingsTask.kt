package app.settings

import data.PluginRepository

suspend fun saveSettingsTask(repository: PluginRepository, context: String) {
    // Refresh is called only after save returns, in that order.
    repository.save(context)
    repository.refresh()
}
