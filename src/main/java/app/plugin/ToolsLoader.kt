package app.plugin

import app.assistant.HttpTool
import app.assistant.Tool
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * One plugin tool per installed, enabled plugin whose manifest code is a tool rule (a JSON object
 * with a host or an http part), as the agent offers them to the model.
 */
class ToolsLoader(private val module: PluginManager) {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun load(): List<Tool> = module.audioPlayer.installed.values
        .filter { module.audioPlayer.enabled[it.manifest.id] != false }
        .mapNotNull { entry ->
            val manifest = entry.manifest
            val rule = runCatching { json.parseToJsonElement(manifest.code).jsonObject }.getOrNull()
                ?.takeIf { it["http"] != null || it["host"] != null } ?: return@mapNotNull null
            HttpTool(
                module.httpClient, module.commandRouter,
                rule["name"]?.jsonPrimitive?.contentOrNull ?: manifest.id,
                rule["description"]?.jsonPrimitive?.contentOrNull ?: manifest.description,
                rule,
                { ResolveNameAction(module).run() },
                { LoadStateAction(module).run() as Boolean },
                { runBlocking { module.getBaseUrl() } },
                { module.audioPlayer.configs[manifest.id]?.mapValues { it.value.toString() } ?: emptyMap() },
                manifest.routingKeywords,
            )
        }
}
