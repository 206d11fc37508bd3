package app.agent

import android.util.Log
import api.FunctionSpec
import api.LlmClient
import api.LlmMessage
import api.ToolSpec
import app.assistant.AssistantPhase
import app.assistant.SkillRouter
import app.assistant.BridgeClient
import app.assistant.Tool
import app.audio.SpeechController
import app.audio.TtsControlTask
import app.config.PluginRepository
import app.data.chat.ChatMessage
import app.data.chat.ChatRole
import app.data.chat.ChatSession
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 智能体控制器：一轮对话 = 用户文本 → 流式 LLM 回复（写入会话与悬浮球状态）→ 工具调用 → 再次请求，
 * 直到模型不再调用工具。回复按句送入语音队列，由 [ChannelPollLoop] 交给 [speechController] 朗读。
 *
 * Built by the container as AgentController(aiAssistant, messageQueue, aiService, speechController).
 */
class AgentController(
    private val llm: LlmClient,
    val chat: ChatSession,
    private val aiService: PluginRepository,
    val speechController: SpeechController?,
) {
    val state = MutableStateFlow(
        AgentState(
            orbStatus = AssistantPhase.Idle, volume = 0f, busy = false, phoneTaskActive = false,
            currentThinking = null, searchActive = false, searchQuery = null, searchType = SearchType.WEB,
            searchResults = emptyList(), searchImages = emptyList(), searchVideos = emptyList(),
            searchMusic = emptyList(), workActive = false, workTitle = "", workContent = "",
            workFiles = emptyList(), wpsDone = false,
        )
    )

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The state under the name the plugin screen reads. */
    val agentState: MutableStateFlow<AgentState> get() = state

    /** A watcher the plugin screen runs on the agent (VoiceStopWatcher while full duplex is off). */
    var job: Job? = null

    /** Sends [prompt] as a user turn without waiting for the reply (plugin screen's quick prompts). */
    fun sendMessage(prompt: String): Job = scope.launch { sendInput(prompt) }

    /** The speech controller under the name the barge-in code reads. */
    val speech: SpeechController? get() = speechController

    // -- tools and hooks ----------------------------------------------------------------------
    /** Read by turns while plugin installs add tools from other threads: copied on write. */
    private val tools = java.util.concurrent.CopyOnWriteArrayList<Tool>()

    /** The bridge to the phone (the container's BridgeClient); the phone tools send their actions through it. */
    var bridge: BridgeClient? = null

    /** Each returns a part of the system prompt for the turn (null or blank adds nothing). */
    val beforeHooks = mutableListOf<suspend () -> String?>()

    /** Articles added to the knowledge base (the big screen's hot items), offered with every turn. */
    private val documents = java.util.concurrent.CopyOnWriteArrayList<Pair<String, String>>()

    fun addDocument(title: String, text: String) {
        documents.removeAll { it.first == title }
        documents += title to text.take(2000)
    }

    /** Run after each turn. */
    val afterHooks = mutableListOf<suspend () -> Unit>()

    /** Run every 30 s while the agent is idle ([ListenerLoop]). */
    val listeners = mutableListOf<suspend () -> Unit>()

    fun addTool(tool: Tool) = synchronized(tools) {
        tools.removeAll { it.getName() == tool.getName() }
        tools.add(tool)
    }

    fun removeTools(gone: (Tool) -> Boolean) = synchronized(tools) { tools.removeAll(gone) }

    fun toolSpecs(): List<ToolSpec> = tools.map { t ->
        val d = t.getDefinition()
        ToolSpec(function = FunctionSpec(d.name, d.description, d.parameters))
    }

    /** The tools offered for [prompt]: SkillRouter's selection (with [recent], the last user message, for follow-ups). */
    fun toolSpecs(prompt: String, recent: String): List<ToolSpec> {
        val picked = SkillRouter().selectSkills(prompt, recent, ArrayList(tools.map { it.getDefinition() })).map { it.name }
        return toolSpecs().filter { it.function.name in picked }
    }

    // -- speech -------------------------------------------------------------------------------
    /** Sentences of the reply waiting to be spoken, tagged with the reply's token. */
    internal val stateHolder = Channel<SpeechItem>(Channel.UNLIMITED)

    /** Only items of this token are spoken; a new token silences what is still queued. */
    @Volatile var currentToken: Long = 0L

    @Volatile var paused = false

    /** What was last handed to speech, for the screen's echo check. */
    @Volatile var lastSpokenText: String = ""

    @Volatile var listening = false

    private val speechBuffer = StringBuilder()

    val isSpeaking: Boolean get() = speechController?.isSpeaking == true || !stateHolder.isEmpty

    /** Feeds reply [token]s of the reply [id] to speech, one finished sentence at a time. */
    fun updateMessage(id: Long, token: String) {
        synchronized(speechBuffer) {
            if (id != currentToken) return
            speechBuffer.append(token)
            while (true) {
                val end = speechBuffer.indexOfFirst { it in SENTENCE_ENDS }
                if (end < 0) break
                val sentence = speechBuffer.substring(0, end + 1)
                speechBuffer.delete(0, end + 1)
                queueSpeech(id, sentence)
            }
        }
    }

    private fun flushSpeech(id: Long) {
        synchronized(speechBuffer) {
            if (id != currentToken) return
            queueSpeech(id, speechBuffer.toString())
            speechBuffer.setLength(0)
        }
    }

    private fun queueSpeech(id: Long, sentence: String) {
        val text = sentence.trim()
        if (text.isEmpty()) return
        lastSpokenText = if (lastSpokenText.isEmpty()) text else lastSpokenText + text
        stateHolder.trySend(SpeechItem(id, text))
    }

    fun stopSpeaking() {
        currentToken = tokens.incrementAndGet()
        clearQueue()
        runCatching { speechController?.stop() }
    }

    fun resumeSpeaking() {
        paused = false
        val tts = speechController ?: return
        if (tts.active) {
            tts.active = false
            tts.engine.handler.post(TtsControlTask(tts.engine, 1))
        }
    }

    /** Drops every sentence not yet spoken. */
    fun clearQueue() {
        while (stateHolder.tryReceive().isSuccess) Unit
        synchronized(speechBuffer) { speechBuffer.setLength(0) }
    }

    fun cancelPending() {
        graceJob?.cancel()
        softInterrupted = false
        clearQueue()
    }

    // -- interrupts ---------------------------------------------------------------------------
    @Volatile var softInterrupted = false

    /** Until then, loud frames do not count as a barge-in. */
    @Volatile var graceUntil = 0L

    var graceJob: Job? = null

    /** The soft pause ran out without the user taking over: the reply goes on. */
    fun resumeAfterInterrupt() {
        softInterrupted = false
        resumeSpeaking()
    }

    /** A barge-in that cannot pause speech: stop the reply outright. */
    fun fallbackInterrupt() {
        stopSpeaking()
        cancelReply()
    }

    fun finishInterrupt() {
        graceUntil = System.currentTimeMillis() + 2000
        state.update { it.copy(orbStatus = if (listening) AssistantPhase.Listening else AssistantPhase.Idle) }
    }

    fun clearWake() {
        graceJob?.cancel()
        softInterrupted = false
        graceUntil = 0L
    }

    // -- turns --------------------------------------------------------------------------------
    private val tokens = AtomicLong(0L)
    private val ids = AtomicLong(System.currentTimeMillis())
    private var turnJob: Job? = null
    private val tracker = ToolCallTracker()

    @Volatile var streaming = false

    /** Runs one turn for the user's [text] in the controller's scope. */
    suspend fun sendInput(text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        start()
        state.update { it.copy(busy = true, orbStatus = AssistantPhase.Thinking) }
        // A new turn replaces the one still running, once that one has wound down.
        synchronized(this) {
            val previous = turnJob
            turnJob = scope.launch {
                previous?.cancelAndJoin()
                SendTextAction(this@AgentController, t).invoke()
            }
        }
    }

    fun cancelReply() {
        streaming = false
        // The token moves on first, so nothing the cut turn still queues is spoken.
        currentToken = tokens.incrementAndGet()
        synchronized(this) { turnJob }?.cancel()
        state.update { it.copy(busy = false, phoneTaskActive = false, currentThinking = null) }
    }

    fun stopStreaming() {
        cancelReply()
        runCatching { speechController?.stop() }
    }

    fun resetTurn() {
        cancelReply()
        cancelPending()
        paused = false
        state.update { it.copy(orbStatus = if (listening) AssistantPhase.Listening else AssistantPhase.Idle) }
    }

    /** The screen ended its voice session: nothing is listening any more. */
    fun endTurn() {
        listening = false
        if (!state.value.busy) state.update { it.copy(orbStatus = AssistantPhase.Idle) }
    }

    private suspend fun runTurn(prompt: String, attempt: Int): Any? {
        val userId = ids.incrementAndGet()
        val replyId = ids.incrementAndGet()
        val token = tokens.incrementAndGet()
        currentToken = token
        lastSpokenText = ""
        chat.add(ChatMessage(id = userId, role = ChatRole.USER, content = prompt))
        val history = chat.store.messages.value
            .filter { it.id != userId && it.content.isNotBlank() }
            .takeLast(HISTORY)
            .map { LlmMessage(if (it.role == ChatRole.USER) "user" else "assistant", it.content) }
        chat.add(ChatMessage(id = replyId, role = ChatRole.ASSISTANT, content = "", streaming = true))
        state.update { it.copy(busy = true, orbStatus = AssistantPhase.Thinking, currentThinking = null, searchActive = false) }
        // A document request: the reply is written into the big screen's work output (DeltaHandler).
        val document = SkillRouter().isDocumentRequest(prompt)
        if (document) {
            state.update { it.copy(workActive = true, workTitle = "", workContent = "", workFiles = emptyList(), wpsDone = false) }
        }
        streaming = true
        try {
            val system = beforeHooks.mapNotNull { hook -> runCatching { hook() }.getOrNull()?.takeIf { it.isNotBlank() } }
                .toMutableList()
            documents.forEach { (title, text) -> system += "【知识库·$title】$text" }
            if (!TaskSplitter.isSingleTask(prompt, true)) {
                val steps = TaskSplitter.splitActionClauses(prompt)
                if (steps.size >= 2) system += "用户的请求包含多个步骤，请依次完成：" +
                    steps.mapIndexed { i, s -> "${i + 1}. $s" }.joinToString("；")
            }
            val messages = ArrayList<LlmMessage>()
            if (system.isNotEmpty()) messages += LlmMessage("system", system.joinToString("\n"))
            messages += history
            messages += LlmMessage("user", prompt)
            val config = aiService.loadSettings()
            val handler = DeltaHandler(this, replyId, token)
            val offered = toolSpecs(prompt, history.lastOrNull { it.role == "user" }?.content.orEmpty())
            for (step in 0 until MAX_TOOL_ROUNDS) {
                val response = llm.streamChat(config, messages, offered, handler).getOrThrow()
                if (response.toolCalls.isEmpty()) break
                messages += LlmMessage("assistant", response.content, toolCalls = response.toolCalls)
                for (call in response.toolCalls) {
                    val result = callTool(call.function.name, call.function.arguments)
                    showResult(call.function.arguments, prompt, result)
                    messages += LlmMessage("tool", result, toolCallId = call.id)
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w("TorlaNo", "agent turn failed: ${e.message}")
            chat.update(replyId) { ErrorAppender(e, if (attempt > 0) 1 else 0).invoke(it) as ChatMessage }
        } finally {
            streaming = false
            chat.update(replyId) { it.copy(streaming = false) }
            flushSpeech(token)
            // A cut turn leaves the state to whoever cut it (and to the turn that follows).
            if (currentCoroutineContext().isActive) state.update { it.copy(busy = false, phoneTaskActive = false, currentThinking = null) }
            if (document) state.update { s ->
                val heading = Regex("^#+\\s+(.+)$", RegexOption.MULTILINE).find(s.workContent)?.groupValues?.get(1)?.trim()
                s.copy(workActive = false, workTitle = heading.orEmpty())
            }
        }
        afterHooks.forEach { hook -> runCatching { hook() } }
        // Back to Listening/Idle once the spoken reply has ended.
        scope.launch {
            while (isSpeaking) delay(200)
            VoiceStopWatcher(this@AgentController).invoke(this)
        }
        return Unit
    }

    /**
     * A tool's search results (type music / video / web) go to the big screen's search view under
     * the query; office files (files) to the work output.
     */
    private fun showResult(args: String, prompt: String, result: String) {
        val obj = runCatching { Json.parseToJsonElement(result).jsonObject }.getOrNull() ?: return
        fun JsonObject.s(k: String) = this[k]?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }.orEmpty()
        val items = (obj["results"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
        val query = runCatching { Json.parseToJsonElement(args).jsonObject }.getOrNull()
            ?.let { a -> a.s("query").ifBlank { a.s("keyword") } }.orEmpty().ifBlank { prompt }
        fun search(item: JsonObject) = SearchItem(item.s("title"), item.s("text"), item.s("url"), item.s("thumb"), item.s("date"), item.s("embed"))
        when (obj.s("type")) {
            "music" -> state.update {
                it.copy(
                    searchActive = true, searchQuery = query, searchType = SearchType.MUSIC, searchResults = emptyList(),
                    searchImages = emptyList(), searchVideos = emptyList(),
                    searchMusic = items.map { m ->
                        MusicItem(m.s("title"), m.s("artist"), m.s("album"), m.s("url"), m.s("cover"), m.s("duration").toIntOrNull() ?: 0)
                    },
                )
            }
            "video" -> state.update {
                it.copy(
                    searchActive = true, searchQuery = query, searchType = SearchType.VIDEO, searchResults = emptyList(),
                    searchImages = emptyList(), searchVideos = items.map(::search), searchMusic = emptyList(),
                )
            }
            "web" -> state.update {
                it.copy(
                    searchActive = true, searchQuery = query, searchType = SearchType.WEB, searchResults = items.map(::search),
                    searchImages = emptyList(), searchVideos = emptyList(), searchMusic = emptyList(),
                )
            }
        }
        val files = (obj["files"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: return
        state.update {
            it.copy(workFiles = files.map { f -> WorkFile(f.s("format"), f.s("name"), f.s("uri"), f.s("size").toLongOrNull() ?: 0L) }, wpsDone = true)
        }
    }

    private suspend fun callTool(name: String, args: String): String {
        val tool = tools.firstOrNull { it.getName() == name }
        val key = ToolCallTracker.buildKey(name, args)
        val decision = if (key == tracker.lastKey && tracker.repeatCount >= tracker.threshold) {
            ToolCallDecision(false, "同一调用已连续失败 ${tracker.repeatCount} 次，请换一种方法")
        } else if (tool == null) {
            ToolCallDecision(false, "未知工具：$name")
        } else ToolCallDecision(true, "")
        val result = if (!decision.allowed || tool == null) {
            buildJsonObject { put("ok", false); put("error", decision.reason) }.toString()
        } else {
            runCatching {
                val arguments = Json.parseToJsonElement(args.ifBlank { "{}" }).jsonObject
                ExecuteToolCall(name, this, tool, arguments).invoke(scope)
            }.getOrElse { e ->
                if (e is kotlinx.coroutines.CancellationException) throw e
                buildJsonObject { put("ok", false); put("error", e.message ?: e.javaClass.simpleName) }.toString()
            } ?: ""
        }
        Log.d("TorlaNo", "tool $name -> ${result.take(200)}")
        tracker.record(name, args, result)
        showWorkFiles(result)
        return result
    }

    /** Documents a tool made ({"files":[{format,name,uri,size}]}, wps.office) are listed as the work output's files. */
    private fun showWorkFiles(result: String) {
        val files = runCatching { org.json.JSONObject(result).optJSONArray("files") }.getOrNull() ?: return
        val list = (0 until files.length()).map { i ->
            val f = files.getJSONObject(i)
            WorkFile(f.optString("format"), f.optString("name"), f.optString("uri"), f.optLong("size"))
        }
        state.update { it.copy(workFiles = list) }
    }

    // -- lifecycle ----------------------------------------------------------------------------
    private var loops: List<Job> = emptyList()

    fun start() {
        if (loops.isNotEmpty()) return
        loops = listOf(
            scope.launch { with(ChannelPollLoop(this@AgentController)) { invoke() } },
            scope.launch { with(ListenerLoop(this@AgentController)) { invoke() } },
        )
        started.value = true
    }

    private val started = MutableStateFlow(false)

    /** Suspends until [start] has run. */
    suspend fun awaitServiceStart() { started.first { it } }

    fun stop() {
        cancelReply()
        clearQueue()
        loops.forEach { it.cancel() }
        loops = emptyList()
        runCatching { speechController?.stop() }
    }

    fun shutdown() {
        stop()
        scope.cancel()
    }

    companion object {
        private const val SENTENCE_ENDS = "。！？!?；;\n"
        private const val HISTORY = 10
        private const val MAX_TOOL_ROUNDS = 8

        internal suspend fun sendText(controller: AgentController, text: String) {
            sendMessage(controller, text, 0)
        }

        internal suspend fun sendMessage(controller: AgentController, prompt: String, attempt: Int): Any? =
            controller.runTurn(prompt, attempt)

        internal suspend fun startListening(controller: AgentController) {
            controller.listening = true
            controller.state.update {
                if (it.orbStatus == AssistantPhase.Idle) it.copy(orbStatus = AssistantPhase.Listening) else it
            }
        }

        internal suspend fun stopListening(controller: AgentController) {
            controller.listening = false
            controller.state.update {
                if (it.orbStatus == AssistantPhase.Listening) it.copy(orbStatus = AssistantPhase.Idle) else it
            }
        }

        /**
         * Dials for the call_contact tool ([CallContactAction]): the [number] when [byNumber], else the
         * contact [name], through the phone bridge; the phone task flag is set while it runs.
         */
        internal suspend fun callContact(controller: AgentController, name: String, number: String, byNumber: Boolean): Any? =
            runPhoneControl(controller, CallContactTool(controller.bridge, byNumber to (if (byNumber) number else name)))

        /** Runs a phone_control call with the phone task flag set. */
        internal suspend fun runPhoneControl(controller: AgentController, block: suspend () -> Any?): Any? {
            controller.state.update { it.copy(phoneTaskActive = true) }
            try {
                return block()
            } finally {
                controller.state.update { it.copy(phoneTaskActive = false) }
            }
        }
    }
}
