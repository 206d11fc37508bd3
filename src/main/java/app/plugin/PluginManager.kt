package app.plugin

import android.content.Context
import api.LlmClient
import api.LlmClient2
import app.agent.AgentController
import app.api.ApiClient
import app.audio.AudioPlayer
import app.audio.MusicPlayer
import app.audio.SpeechController
import app.brain.MemoryBrain
import app.assistant.BridgeClient
import app.assistant.HotspotItem
import app.assistant.HttpTool
import app.assistant.Tool
import app.chat.TtsStreamClient
import app.command.CommandRouter
import app.companion.CompanionManager
import app.config.PluginRepository
import app.data.chat.ChatRole
import app.data.chat.ChatSession
import app.hotspot.ui.ServiceFactory
import app.member.MemberRepository
import app.memory.BrainRepository
import app.memory.MemoryStore
import app.prefs.TrialStore
import app.skill.PluginAssetStore
import app.skill.PluginEntry
import app.skill.SkillManifest
import app.skill.PluginRegistry
import app.settings.ProfileTab
import app.speech.ChatVoiceHoldUi
import app.speech.EngineState
import app.speech.HoldState
import app.speech.SpeechRecognizer
import app.store.KeyValueStore
import app.viewmodel.AgentViewModel
import discovery.PcDiscoverer
import emotion.ChatEvent
import emotion.EmotionCore
import emotion.Idle
import emotion.Silent
import gateway.PcGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The app's one container (also named AppServices / DependencyContainer by its callers): built once
 * by WaspApplication. [ServiceFactory] and [LazyDependencyFactory] build its members on first use.
 */
class PluginManager(context: Context) {
    val context: Context = context.applicationContext
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // -- stores and clients ------------------------------------------------------------------
    val sessionStore by lazy { ServiceFactory(this, 20)() as KeyValueStore }
    val httpClient by lazy { LlmClient2() }
    val cacheStore: LlmClient2 get() = httpClient
    val memoryEngine by lazy { ServiceFactory(this, 9)() as ApiClient }
    val memberRepository by lazy { ServiceFactory(this, 8)() as MemberRepository }
    val aiService by lazy { ServiceFactory(this, 17)() as PluginRepository }
    fun preferences(): PluginRepository = aiService
    /** The settings store as the settings screen names it. */
    val configStore: PluginRepository get() = aiService
    val modelLoader by lazy { ServiceFactory(this, 14)() as TrialStore }
    val prefs: TrialStore get() = modelLoader

    // -- plugins ------------------------------------------------------------------------------
    val audioPlayer by lazy { ServiceFactory(this, -1)() as PluginRegistry }
    val speechProcessor by lazy { ServiceFactory(this, 18)() as PluginAssetStore }

    // -- memory, brain, emotion, companion -----------------------------------------------------
    val keyFlow = lazy { ServiceFactory(this, 3)() as BrainRepository }
    val behaviorTracker by lazy { ServiceFactory(this, 4)() as MemoryStore }
    val brainClient = lazy { ServiceFactory(this, 5)() as MemoryBrain }
    val serviceWrapper by lazy { ServiceFactory(this, 7)() as EmotionCore }
    val settingsStore by lazy { ServiceFactory(this, 6)() as CompanionManager }
    val companion: CompanionManager get() = settingsStore
    val settings: CompanionManager get() = settingsStore
    val brainEnabled = MutableStateFlow(false)
    /** Whether the companion-skin plugin is switched on (kept in the enabled plugin ids across starts). */
    val companionActive by lazy { MutableStateFlow("companion" in aiService.loadSettings().pluginIds) }

    // -- the agent, speech and tools ----------------------------------------------------------
    val messageQueue = ChatSession()
    val chat: ChatSession get() = messageQueue
    val assistantHolder = lazy { ServiceFactory(this, 19)() as LlmClient }
    val ttsStream = lazy { ServiceFactory(this, 21)() as TtsStreamClient }
    val ttsController = lazy { ServiceFactory(this, 22)() as AudioPlayer }
    val speechController by lazy { ServiceFactory(this, 23)() as SpeechController }
    val motionController: SpeechController get() = speechController
    private val agent = lazy { ServiceFactory(this, 15)() as AgentController }
    val agentController by agent
    val controller: AgentController get() = agentController
    val modelRegistry: AgentController get() = agentController
    val commandRouter by lazy { ServiceFactory(this, 16)() as CommandRouter }
    /** The agent's bridge to the phone (phone.control through [commandRouter]). */
    val bridgeState = lazy { ServiceFactory(this, 11)() as BridgeClient }
    /** The installed plugins' tools (ToolsLoader), read when the agent is built; [syncTools] renews them. */
    val cachedTools = lazy { @Suppress("UNCHECKED_CAST") (ServiceFactory(this, 10)() as List<Tool>) }
    val continuous = lazy { ServiceFactory(this, 24)() as MusicPlayer }
    val musicPlayer: MusicPlayer get() = continuous.value
    val viewModel by lazy { AgentViewModel(this) }
    val pcDiscovery = lazy { PcDiscoverer() }
    val pcGateway by lazy { PcGateway(pcDiscovery.value, sessionStore, httpClient) }

    // -- speech in ----------------------------------------------------------------------------
    val asrService = lazy { LazyDependencyFactory(this, 6)() as SpeechRecognizer }
    val recognizer = lazy { LazyDependencyFactory(this, 7)() as EngineState }

    // -- screen state -------------------------------------------------------------------------
    /** The wake name (prefs torlano_boot boot_name, read by the boot wake task); also the wake word. */
    val agentName = MutableStateFlow("TorlaNo")
    val wakeWord: MutableStateFlow<String> get() = agentName
    val isReady = MutableStateFlow(true)
    val isBusy: StateFlow<Boolean> by lazy { agentController.state.map { it.busy }.stateIn(scope, SharingStarted.Eagerly, false) }
    /** Full-duplex listening (the ASR switch of the voice plugin): barge-in while a reply is spoken. */
    val asrPrefs = MutableStateFlow(false)
    /** Set while the keep-alive microphone session runs. */
    val callStore = MutableStateFlow(false)
    /** The loudest level barge-in calibration heard. */
    val levelState = MutableStateFlow(0f)
    /** The emotion engine's reply pacing, as the plugin's settings last set it. */
    val emotionStore = MutableStateFlow(1f)
    val companionVisible = MutableStateFlow(true)
    val defaultSkinAllowed = MutableStateFlow(true)
    val avatarEnabled = MutableStateFlow(false)
    val avatarModel = MutableStateFlow("")
    val avatarParams = MutableStateFlow<Map<String, String>>(emptyMap())
    val micActive = MutableStateFlow(false)
    /** The voice screen's mute switch; the speaker skips replies while it is on. */
    val speechMuted = MutableStateFlow(false)
    val ttsSpeaking = MutableStateFlow(false)
    val voiceLevel = MutableStateFlow(0f)
    val homeRequested = MutableStateFlow(false)
    /** A profile-hub tab (ProfileTab ordinal) the shell is asked to open, e.g. the trial or verification card. */
    val profileTabRequest = MutableStateFlow<Int?>(null)
    /** The plugin whose page (web view) is open, and its settings as last applied. */
    val cacheStore4 = MutableStateFlow<String?>(null)
    val displayMode = MutableStateFlow<Map<String, String>>(emptyMap())
    val appName = MutableStateFlow<String?>(null)
    /** The hold-to-talk preview, which the recogniser's engine writes (LazyDependencyFactory index 7). */
    val holdPreview = MutableStateFlow(HoldState())
    val bannerStore = lazy { ChatVoiceHoldUi { state, _ -> holdPreview.value = state } }
    val refreshRequested = MutableStateFlow(false)

    companion object {
        /** Installed once after onboarding (PluginInitCoroutine). */
        val DEFAULT_PLUGINS = listOf("weather", "music", "video", "web_search", "hotspot")

        /** The abilities onboarding offers; an existing account that logs in has seen them. */
        val DEFAULT_FEATURES = listOf("memory", "emotion-core", "voice", "weather", "location")
    }

    // -- operations ---------------------------------------------------------------------------
    /** The process ends: the agent's loops and every job on the container's scope stop. */
    fun shutdown() {
        if (agent.isInitialized()) agentController.shutdown()
        scope.cancel()
    }

    /** The profile hub's settings card (trial and keys): the enable gate sends the user there. */
    fun markLive2dEnabled() { profileTabRequest.value = ProfileTab.Settings.ordinal }

    /** The profile hub's real-name verification. */
    fun markVoiceEnabled() { profileTabRequest.value = ProfileTab.Verify.ordinal }

    fun refreshState() { refreshRequested.value = true }

    fun setFeatureEnabled(id: String, enabled: Boolean) {
        audioPlayer.setEnabled(id, enabled)
        aiService.store.putBoolean("plugin_enabled_$id", enabled)
    }

    /** The SenseVoice recogniser's settings; its server defaults to the platform's ASR endpoint. */
    fun loadSenseVoiceConfig(): Map<String, String> = mapOf(
        "endpoint" to (sessionStore.get("asr_endpoint") ?: "https://assistant.example"),
        "modelDir" to sessionStore.get("asr_model_dir").orEmpty(),
        "tokens" to sessionStore.get("asr_tokens").orEmpty(),
        "language" to (sessionStore.get("asr_language") ?: "auto"),
        "mode" to sessionStore.get("asr_mode").orEmpty(),
    )

    /** What the installed plugins offer the big screen; the hot list needs the hotspot plugin. */
    class CapabilityConfig(val capabilities: Set<String>, val enabled: Boolean)

    inner class ConfigSource {
        suspend fun fetch() = CapabilityConfig(audioPlayer.installed.keys.toSet(), isInstalled("hotspot"))
    }

    fun configSource() = ConfigSource()

    /** The hot list of [category] through the hotspot plugin's tool. */
    suspend fun fetchHotspots(category: Int): List<HotspotItem> {
        val tool = ToolsLoader(this).load().firstOrNull { it.getName() == "hotspot" } ?: return emptyList()
        val raw = tool.execute(buildJsonObject { put("category", category) })
        val results = Json.parseToJsonElement(raw).jsonObject["results"]?.jsonArray ?: return emptyList()
        return results.map { el ->
            val o = el.jsonObject
            fun f(k: String) = o[k]?.jsonPrimitive?.contentOrNull.orEmpty()
            HotspotItem(f("title"), f("tag"), f("heat"), f("url"))
        }
    }

    /** The article's text for the knowledge base; its title when the page can't be read. */
    suspend fun fetchArticle(url: String, title: String): String =
        httpClient.get(url).getOrNull()?.replace(Regex("<[^>]+>"), " ")?.replace(Regex("\\s+"), " ")?.trim()
            ?.takeIf { it.isNotBlank() }?.take(4000) ?: title

    fun markItemsSeen(ids: List<String>) {
        val seen = sessionStore.get("seen_features").orEmpty().split(',').filter { it.isNotBlank() }
        sessionStore.putString("seen_features", (seen + ids).distinct().joinToString(","))
    }

    /** Installs and switches on the plugins onboarding chose. */
    suspend fun getPlugins(ids: List<String>): List<String> =
        installPlugins(ids).onEach { setFeatureEnabled(it, true); aiService.enablePlugin(it) }

    fun syncProfile() = aiService.refresh()

    fun reload() {
        syncTools()
        refreshState()
    }

    /** The settings the profile hub shows, read again. */
    suspend fun loadConfigs() = aiService.refresh()

    /** The platform's plugin list. */
    suspend fun fetchPlugins(): List<SkillManifest> = memoryEngine.getPlugins().getOrThrow()

    /** The plugins this device already knows. */
    fun loadPluginList(): List<SkillManifest> = audioPlayer.plugins.map { it.manifest }

    /** A plugin switched on or off by the user: installed, remembered, and offered to the agent. */
    fun updateCompanion(id: String, enabled: Boolean) {
        if (enabled) {
            audioPlayer.install(id)
            aiService.enablePlugin(id)
        } else {
            aiService.savePluginIds(aiService.loadSettings().pluginIds - id)
        }
        if (id == "companion") companionActive.value = enabled
        audioPlayer.plugins.find { it.manifest.id == id }?.let { showAvatar(it.manifest, enabled) }
        syncTools()
    }

    /** The companion page shows the skins while the companion-skin plugin is connected. */
    val isConnected: StateFlow<Boolean> get() = companionActive

    fun isInstalled(id: String): Boolean = audioPlayer.installed.containsKey(id) && audioPlayer.enabled[id] != false

    /**
     * Offers the agent the installed plugins' tools again after a plugin or its settings changed;
     * one sync at a time, so a sync that read fewer plugins never drops the tools of a later one.
     */
    @Synchronized
    fun syncTools() {
        val loaded = ToolsLoader(this).load()
        // The tools of plugins since uninstalled or switched off are dropped.
        agentController.removeTools { it is HttpTool && loaded.none { t -> t.getName() == it.getName() } }
        loaded.forEach(agentController::addTool)
    }

    private fun lastUserText(): String =
        messageQueue.store.messages.value.lastOrNull { it.role == ChatRole.USER }?.content.orEmpty()

    /** The evolving brain's part of the prompt (【长期记忆】【自我规则】), with the brain-evolver plugin. */
    suspend fun loadBrainContext(): String? =
        if (isInstalled("brain-evolver")) brainClient.value.buildContext(lastUserText()) else null

    /** Long-term memories that match the turn, with the memory plugin and without the brain. */
    suspend fun buildMemoryContext(): String? {
        if (!isInstalled("memory") || isInstalled("brain-evolver")) return null
        val hits = behaviorTracker.searchMemories(lastUserText())
        return if (hits.isEmpty()) null else "【长期记忆】" + hits.joinToString("；")
    }

    /**
     * A recognised utterance before it becomes a turn: with the emotion-core plugin, a health sound
     * the recogniser tagged (<|cough|> ...) is recorded for the next reply; a sound with no words
     * is swallowed.
     */
    suspend fun handleUserInput(text: String): ChatEvent {
        if (!isInstalled("emotion-core")) return Idle
        serviceWrapper.handleHealthEvent(text, System.currentTimeMillis()) ?: return Idle
        return if (text.replace(Regex("<\\|[^|]*\\|>"), "").isBlank()) Silent else Idle
    }

    /** Before the reply: the emotion engine scores the user's turn; the memory keeps its facts. */
    suspend fun saveMemoryTurn(): Any? {
        val text = lastUserText()
        if (text.isBlank()) return null
        val now = System.currentTimeMillis()
        if (isInstalled("emotion-core")) {
            serviceWrapper.applyTextEmotion(text, now, now)
            serviceWrapper.applyUserInput(text, now, now)
        }
        if (isInstalled("memory")) brainClient.value.distillMemories()
        return null
    }

    /** The emotion engine's part of the prompt (【情感大脑】), with the emotion-core plugin. */
    suspend fun emotionReplyPrompt(): String? =
        if (isInstalled("emotion-core")) serviceWrapper.buildReplyPrompt() else null

    /** After each turn: the brain consolidates what it learnt and may propose a proactive line (consolidate runs proactiveTick). */
    suspend fun consolidateHeartbeat() {
        if (!isInstalled("brain-evolver")) return
        brainClient.value.consolidate()
    }

    suspend fun getBaseUrl(): String = memoryEngine.getBaseUrl()

    fun isTrialActive(): Boolean = modelLoader.isTrialActive()

    fun clearTrialState() = aiService.clearTrialState()

    /** Starts the trial on the platform for this device; only its answer stores the trial. */
    suspend fun saveTrialDevice(): Result<Unit> =
        memoryEngine.startTrial(memoryEngine.getDeviceId()).map { aiService.saveTrial(it) }

    fun getTrialRemainingDays(): Long = aiService.trialRemainingDays()

    /** Real-name verification as the platform holds it (read through the member's platform sync). */
    suspend fun isMemberVerified(): Boolean = memberRepository.fetchMember(this).verified

    /** Platform login plus real-name verification, which the platform's own keys need. */
    suspend fun isDeepseekReady(): Boolean = memoryEngine.isLoggedIn() && isMemberVerified()

    /** Installs [ids] from the platform's plugin list; returns the ids installed. */
    suspend fun installPlugins(ids: List<String>): List<String> {
        val available = memoryEngine.getPlugins().getOrDefault(emptyList())
        return available.filter { it.id in ids }.map { manifest ->
            audioPlayer.register(PluginEntry(manifest))
            audioPlayer.install(manifest.id)
            showAvatar(manifest)
            manifest.id
        }.also { aiService.savePluginIds(aiService.loadSettings().pluginIds + it) }
    }

    /** At start: the plugins installed before (their stored ids) from the platform's list again, enabled, their tools offered. */
    suspend fun restorePlugins() {
        val ids = aiService.loadSettings().pluginIds
        if (ids.isEmpty()) return
        memoryEngine.getPlugins().getOrDefault(emptyList()).filter { it.id in ids }
            .forEach { audioPlayer.registerAndEnable(PluginEntry(it)); showAvatar(it) }
        syncTools()
    }

    /** The 2D avatar (airi_companion), installed or switched on: the voice screen shows the page its platform entry gives. */
    private fun showAvatar(manifest: SkillManifest, on: Boolean = true) {
        if (manifest.id != "airi_companion") return
        avatarModel.value = manifest.code
        avatarEnabled.value = on
    }
}
