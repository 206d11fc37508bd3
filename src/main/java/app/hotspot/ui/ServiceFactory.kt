package app.hotspot.ui

import androidx.compose.runtime.MutableState
import app.agent.AgentController
import app.api.ApiClient
import app.assistant.BridgeClient
import app.command.CommandRouter
import app.audio.MusicPlayer
import app.audio.SkillPack
import app.audio.SpeechController
import app.audio.TtsController
import app.brain.MemoryBrain
import app.chat.TtsStreamClient
import app.companion.CompanionManager
import app.coordinator.AssistantCoordinator
import emotion.EmotionCore
import app.skill.PluginAssetStore
import app.skill.PluginRegistry
import app.member.MemberRepository
import app.memory.BrainRepository
import app.memory.MemoryStore
import api.LlmClient
import app.panel.HotspotPanelHandler
import app.plugin.BaseUrlLoader
import app.plugin.ConfigMapLoader
import app.plugin.ContextHook
import app.plugin.FetchActionGroup
import app.plugin.ModuleAction
import app.plugin.PersonaPromptBuilder
import app.plugin.PluginManager
import app.plugin.ProbeSuspendAction
import app.plugin.ReplyHook
import app.plugin.SkillLoader
import app.plugin.SyncActionGroup
import app.plugin.ToolsLoader
import app.prefs.TrialStore
import app.service.AppService
import app.store.PluginRepository
import app.store.SessionStore
import app.toolkit.ToolCache
import app.tools.AppTool
import java.io.File
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking

// 按 index 构造对应服务实例的工厂闭包。
internal class ServiceFactory(
    private val module: PluginManager,
    private val index: Int,
) : () -> Any? {

    /**
     * The state argument is ignored; this always builds factory index 1.
     */
    constructor(module: PluginManager, state: MutableState<*>) : this(module, 1)

    /**
     * The result type depends on index, so callers must cast. Any index outside 0..28, negative
     * included, builds a PluginRegistry.
     */
    override fun invoke(): Any? = when (index) {
        0 -> {
            module.agentController.stop()
            Unit
        }
        1 -> {
            // Only reads module and returns Unit; it has no other effect.
            module.javaClass
            Unit
        }
        2 -> AppService(module.context.applicationContext, ModuleAction(module, 0))
        3 -> BrainRepository(module.sessionStore, module.audioPlayer.value)
        4 -> MemoryStore(module.sessionStore)
        5 -> {
            MemoryBrain(module.keyFlow.value, module.behaviorTracker, module.messageQueue, HotspotPanelHandler(module, 5), module.assistantHolder.value, module.aiService)
        }
        6 -> CompanionManager(module.sessionStore, File(module.context.filesDir, "companion/roles"), File(module.context.filesDir, "companion/skins"))
        // EmotionCore gets index 25, which yields an empty map if loading the config fails.
        7 -> EmotionCore(module.sessionStore, app.hotspot.ui.ServiceFactory(module, 25))
        8 -> MemberRepository(module.sessionStore)
        9 -> ApiClient(module.httpClient, module.sessionStore)
        10 -> ToolCache(ToolsLoader(module, null))
        11 -> BridgeClient(module.httpClient)
        12 -> SkillPack(SkillLoader(module))
        13 -> {
            // Indices 26 and 27 are re-evaluated on each call, so the router reads current tool
            // names and status.
            CommandRouter(HotspotPanelHandler(module, 1), app.hotspot.ui.ServiceFactory(module, 26), app.hotspot.ui.ServiceFactory(module, 27))
        }
        14 -> TrialStore(module.context.applicationContext)
        15 -> {
            module.assistantHolder.value.let { aiAssistant ->
                val agent = AgentController(aiAssistant, module.messageQueue, module.aiService, module.speechController)
                agent.addTool(AppTool(1))
                agent.addTool(module.cachedTools.value)
                agent.addTool(AppTool(0))
                agent.beforeHooks.add(ContextHook(module, null))
                agent.beforeHooks.add(SyncActionGroup(module, null))
                agent.beforeHooks.add(ReplyHook(module, null))
                agent.beforeHooks.add(FetchActionGroup(module, null))
                agent.beforeHooks.add(PersonaPromptBuilder(module, null))
                agent.afterHooks.add(ProbeSuspendAction(module, null))
                agent
            }
        }
        16 -> {
            AssistantCoordinator(
                module.context, module.aiService, module.bridgeState.value,
                F1.e_2(6), module.pcDiscovery.value, module.probe.value,
                ModuleAction(module, 2), ModuleAction(module, 3),
            )
        }
        17 -> PluginRepository(module.sessionStore, ModuleAction(module, 1))
        18 -> PluginAssetStore(File(module.context.filesDir, "plugins"))
        19 -> LlmClient(module.httpClient)
        20 -> SessionStore(module.context.applicationContext)
        21 -> TtsStreamClient(module.httpClient)
        22 -> TtsController(module.context.applicationContext, HotspotPanelHandler(module, 2), HotspotPanelHandler(module, 3))
        23 -> {
            // runBlocking blocks the calling thread until the loader finishes. Any exception falls
            // back to the fixed default URL.
            val baseUrl = runCatching { runBlocking(EmptyCoroutineContext, BaseUrlLoader(module, null)) }
                .getOrDefault("https://assistant.example")
            SpeechController(module.context.applicationContext, baseUrl)
        }
        24 -> MusicPlayer(module.ttsStream.value, module.aiService, module.ttsController.value, app.hotspot.ui.ServiceFactory(module, 28))
        // Also blocks the calling thread; a failed load yields an empty map instead of throwing.
        25 -> runCatching { runBlocking(EmptyCoroutineContext, ConfigMapLoader(module, null)) }.getOrDefault(emptyMap())
        26 -> module.agentController.toolSpecs().map { it.name() }
        27 -> module.agentController.status.state.value
        // If reading agentController throws, this reports not running rather than failing.
        28 -> runCatching { module.agentController }.getOrNull()?.isRunning ?: false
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
