/*
 * Builds or reads one module service per index, so a caller can hold a closure and create the
 * object only when it is needed. Each invoke constructs a fresh instance, and nothing here caches
 * it. Many branches read module properties through .value at call time, so an index should be
 * invoked only once what it reads is set; index 15, for example, reads the assistant, the cached
 * tools and the bridge. Indices 26 to 28 return live values rather than services. Indices 2, 12
 * and 13, and any index outside 0 to 28, fall through to a plugin registry.
 */
package app.hotspot.ui

import androidx.compose.runtime.MutableState
import app.agent.AgentController
import app.agent.PhoneTool
import app.api.ApiClient
import app.assistant.BridgeClient
import app.command.CapabilityTool
import app.command.CommandRouter
import app.audio.MusicPlayer
import app.audio.SpeechController
import app.audio.TtsController
import app.brain.MemoryBrain
import app.chat.TtsStreamClient
import app.companion.CompanionManager
import emotion.EmotionCore
import app.skill.PluginAssetStore
import app.skill.PluginRegistry
import app.member.MemberRepository
import app.memory.BrainRepository
import app.memory.MemoryStore
import api.LlmClient
import app.panel.HotspotPanelHandler
import app.plugin.ChatInitAction
import app.plugin.FetchAction
import app.plugin.ModuleAction
import app.plugin.PersonaPromptBuilder
import app.plugin.PluginManager
import app.plugin.ProbeSuspendAction
import app.plugin.ReplyHook
import app.plugin.SyncAction
import app.plugin.ToolsLoader
import app.prefs.TrialStore
import app.config.PluginRepository
import app.store.KeyValueStore
import app.tools.AppTool
import config.ConfigStore
import control.PhoneExecutor
import java.io.File
import reminder.ReminderCenter
import vision.VisionModel

// 按 index 构造对应服务实例的工厂闭包。
internal class ServiceFactory(
    private val module: PluginManager,
    private val index: Int,
) : () -> Any? {

    /**
     * The state argument is ignored; this form always selects index 1.
     */
    constructor(module: PluginManager, state: MutableState<*>) : this(module, 1)

    override fun invoke(): Any? = when (index) {
        0 -> {
            module.agentController.stop()
            Unit
        }
        // Index 1 builds nothing and returns Unit.
        1 -> {
            module.javaClass
            Unit
        }
        3 -> BrainRepository(module.sessionStore)
        4 -> MemoryStore(module.sessionStore)
        5 -> {
            // Uses the key flow and assistant holder values current at this call, plus a panel
            // handler of kind 5.
            MemoryBrain(module.keyFlow.value, module.behaviorTracker, module.messageQueue, HotspotPanelHandler(module, 5), module.assistantHolder.value, module.aiService)
        }
        // Loaded at once, so the voice screen shows the stored skin and profile from the start.
        6 -> CompanionManager(module.sessionStore, File(module.context.filesDir, "companion/roles"), File(module.context.filesDir, "companion/skins"))
            .also { kotlinx.coroutines.runBlocking { it.loadSettings() } }
        // The settings supplier creates a new index-25 factory on each call. EmotionCore therefore
        // gets the plugin config as it stands at that moment, or an empty map when there is none.
        7 -> EmotionCore(module.sessionStore) { app.hotspot.ui.ServiceFactory(module, 25)() as Map<String, String> }
        8 -> MemberRepository(module.sessionStore)
        9 -> ApiClient(module.httpClient, module.sessionStore)
        10 -> ToolsLoader(module).load()
        // The router is wrapped in a lambda, so module.commandRouter is read when the lambda runs,
        // not while the client is built.
        11 -> BridgeClient(module.httpClient) { module.commandRouter }
        14 -> TrialStore(module.context.applicationContext)
        15 -> {
            // Index 15 registers tools in a fixed order: AppTool(1), the cached tools, one
            // PhoneTool per PhoneTool.NAMES entry, one CapabilityTool per CapabilityTool.NAMES
            // entry, then AppTool(0). The five before-hooks and the one after-hook are added in
            // the order shown.
            module.assistantHolder.value.let { aiAssistant ->
                val agent = AgentController(aiAssistant, module.messageQueue, module.aiService, module.speechController)
                agent.addTool(AppTool(1))
                module.cachedTools.value.forEach(agent::addTool)
                // The phone tools (through the bridge to the accessibility service) and the host capabilities.
                agent.bridge = module.bridgeState.value
                PhoneTool.NAMES.indices.forEach { agent.addTool(PhoneTool(it, agent)) }
                CapabilityTool.NAMES.indices.forEach { agent.addTool(CapabilityTool(it) { module.commandRouter }) }
                agent.addTool(AppTool(0))
                agent.beforeHooks.add(ChatInitAction(module))
                agent.beforeHooks.add(SyncAction(module))
                agent.beforeHooks.add(ReplyHook(module))
                agent.beforeHooks.add(FetchAction(module))
                agent.beforeHooks.add(PersonaPromptBuilder(module))
                agent.afterHooks.add(ProbeSuspendAction(module))
                agent
            }
        }
        16 -> {
            // The phone executor is a lambda, so PhoneExecutor.fromAccessibilityService is called
            // each time the router invokes it rather than once here.
            CommandRouter(
                module.context, ConfigStore(module.sessionStore), VisionModel(module.httpClient),
                { PhoneExecutor.fromAccessibilityService() }, ReminderCenter(module.context), module.pcGateway,
                ModuleAction(module, 2), ModuleAction(module, 3),
            )
        }
        17 -> PluginRepository(module.sessionStore)
        18 -> PluginAssetStore(File(module.context.filesDir, "plugins"))
        19 -> LlmClient(module.httpClient)
        20 -> KeyValueStore(module.context.applicationContext)
        21 -> TtsStreamClient(module.httpClient)
        22 -> TtsController(module.context.applicationContext, HotspotPanelHandler(module, 2), HotspotPanelHandler(module, 3))
        // The speaker over the container's TTS client, settings and player, so its level and
        // playing state reach the screen.
        23 -> SpeechController(module.ttsStream.value, module.aiService, module.ttsController.value) { module.speechMuted.value }
        // The last argument is the index-28 factory itself: a closure that reports, each time it
        // is called, whether the agent is busy.
        24 -> MusicPlayer(module.ttsStream.value, module.aiService, module.ttsController.value, app.hotspot.ui.ServiceFactory(module, 28))
        // The emotion-core plugin's settings, as strings; none yields an empty map.
        25 -> module.audioPlayer.configs["emotion-core"]?.mapValues { it.value.toString() } ?: emptyMap<String, String>()
        // Indices 26 and 27 read the agent's current tool names and orb status without building
        // anything.
        26 -> module.agentController.toolSpecs().map { it.function.name }
        27 -> module.agentController.state.value.orbStatus
        // If reading the agent controller throws, or its state or value is null, busy reads as
        // false.
        28 -> runCatching { module.agentController }.getOrNull()?.state?.value?.busy ?: false
        else -> run {
            val repo = PluginRegistry()
            val act = HotspotPanelHandler(module, 4)
            // installListener is set before the registry is returned, so changes after that point reach
            // the handler.
            repo.installListener = act
            repo
        }
    }
}
