/*
 * Asks the plugin manager's AI service for a response under the "deepseek" key.
 */
package app.voice

import app.plugin.PluginManager

suspend fun deepSeekRequest(pluginManager: PluginManager): AiResponse {
    return pluginManager.aiService.request("deepseek")
}
