/*
 * MemoryBrain keeps long-term memories in MemoryStore and keeps self-rules, failure lessons and
 * proposals in BrainRepository. buildContext turns a query into prompt text from matching memories
 * and rules. distillMemories and proactiveTick scan the recent chat; consolidate runs them in that
 * order and swallows any failure in either. recordLesson saves a lesson and also turns it into a
 * rule. exportBackup writes everything as numbered text sections, and restoreBackup parses those
 * same line formats back, so the two methods must change together.
 */
package app.brain

import android.util.Log
import api.LlmClient
import api.LlmMessage
import app.config.PluginRepository
import app.data.chat.ChatRole
import app.data.chat.ChatSession
import app.memory.BrainRepository
import app.memory.MemoryItem
import app.memory.MemoryStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withTimeout

/**
 * TorlaNo 超级大脑 (MemoryBrain) — 长期记忆 + 自我进化规则 + 失败教训 + 主动提议。
 *
 * 记忆存放在 [MemoryStore]，规则/教训/提议存放在 [BrainRepository]；
 * 全部内容可导出为一份文本备份，并能从该文本恢复。
 */
class MemoryBrain(
    private val brainStore: BrainRepository,
    val memoryStore: MemoryStore,
    private val chat: ChatSession,
    private val onProactive: (String) -> Unit,
    private val llm: LlmClient?,
    private val profile: PluginRepository?,    // 提供 LLM 配置
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // ---------------------------------------------------------------------
    // ⇣ 读取接口（注入对话）
    // ---------------------------------------------------------------------

    /** 给 LLM 注入的"大脑上下文"：最相关的记忆 + 自我规则。 */
    suspend fun buildContext(query: String): String? {
        // A blank query returns null before any store is touched.
        if (query.isBlank()) return null
        val sb = ArrayList<String>()
        // The first 24 characters serve as the keyword for searchMemories below.
        val prefix = query.take(24)

        // 身份类提问（"我是谁"、"我叫"之类）直接取记忆
        val identityQueryHints = listOf(
            "我是谁", "我是", "是谁", "名字", "我叫", "叫什么", "我喜欢", "喜欢什么",
            "你记得", "还记得", "认识我", "记得我", "我家", "我住", "家住",
            "我平时", "我是干什么", "我是干嘛", "我的",
        )
        // This is a plain substring test, so any query containing "我的" counts as an identity
        // question.
        val needsIdentity = identityQueryHints.any { query.contains(it) }
        var facts: List<String> = if (needsIdentity) {
            runCatching { memoryStore.filterMemories(8) }.getOrDefault(emptyList())
        } else {
            emptyList()
        }
        // 还没取到时，用 query 的前 24 字做关键词检索，限时 600ms，失败按空处理
        if (facts.isEmpty()) {
            // If the search exceeds 600 ms, withTimeout throws and runCatching turns that into an
            // empty list.
            facts = runCatching { withTimeout(600) { memoryStore.searchMemories(prefix) } }.getOrDefault(emptyList())
        }

        // 回忆类提问仍没取到记忆时再兜底取一次；仍为空则取最新的 8 条记忆
        val identityKeywords = listOf("记得", "记住", "我之前", "叫什么", "说过", "喜欢", "喜欢什么",
            "住", "房子", "老公", "老婆", "习惯", "爱好",
            "我是谁", "我是", "是谁", "名字", "你认识", "认识我", "记得我", "我叫", "我喜欢", "干什么", "干嘛")
        val needRules = identityKeywords.any { query.contains(it) }
        // This fallback runs only when nothing was found so far and the query matches the second
        // keyword list. If filterMemories(8) is also empty, it uses the last eight items of
        // loadMemories in reverse order.
        if (facts.isEmpty() && needRules) {
            facts = runCatching {
                val recent = memoryStore.filterMemories(8)
                if (recent.isEmpty()) memoryStore.loadMemories().reversed().take(8).map { it.text } else recent
            }.getOrDefault(emptyList())
        }
        // Each fact loses a leading "记住：" and the facts are joined with full-width semicolons into
        // one line.
        if (facts.isNotEmpty()) sb.add("【长期记忆】用户曾告诉过你：${facts.map { it.removePrefix("记住：") }.joinToString("；")}")

        // 与 query 相关的自我规则，限时 400ms
        val rules = runCatching { withTimeout(400) { brainStore.searchRules("", query) } }.getOrDefault(emptyList())
        if (rules.isNotEmpty()) {
            sb.add("【自我规则】" + rules.joinToString("；"))
        }
        // Returns null when neither section was added, so the caller can skip injecting context.
        return if (sb.isNotEmpty()) sb.joinToString("\n") else null
    }

    // ---------------------------------------------------------------------
    // ⇣ 记忆沉淀 / 巩固
    // ---------------------------------------------------------------------

    /**
     * 实时沉淀记忆：扫描最近的用户消息，找出可持久化的"事实句"写入长期记忆。
     *
     * 只接受满足以下条件的句子：
     * 1. 以"我叫/我是/我喜欢/记住"等固定开头词起始的陈述句
     * 2. 不以问号结尾，且不带"什么/谁/吗/哪/几/为什么/是不是"等疑问词
     * 3. 长度 4~80 字
     * 4. 与已有记忆去重
     */
    suspend fun distillMemories() {
        // takeLast(6) is applied before the role filter, so fewer than six user messages may be
        // examined.
        val userMessages = chat.store.messages.value
            .takeLast(6)
            .filter { it.role == ChatRole.USER }
            .map { it.content }
        if (userMessages.isEmpty()) return

        // 关键身份模式：以这些词开头的句子
        val assertionStarters = listOf(
            "我叫", "我是", "我喜欢", "我不喜欢", "我讨厌",
            "我爱", "我爱吃", "我家在", "我住在", "我在",
            "我工作是", "我做", "我常", "我每天", "我习惯",
            "我有", "我家", "我老婆", "我老公", "我孩子", "我儿子",
            "我女儿", "我生日", "记住", "别忘了", "以后", "请记得",
            "帮我记",
        )
        // 已有记忆，用于去重
        val known = runCatching { memoryStore.loadMemories().map { it.text }.toMutableSet() }
            .getOrDefault(LinkedHashSet<String>())
        // 过滤掉疑问句（问号结尾或含"什么/谁/吗/哪/几/为什么/是不是"）+ 太短（< 4字）+ 太长（> 80字）+ 已存在
        var written = 0
        for (msg in userMessages) {
            // Splits on sentence punctuation and newlines. For example, "我叫小明。你好吗？" yields "我叫小明",
            // "你好吗" and an empty piece.
            val sentences = msg.split("[。！？!?\n；;]+".toRegex())
            for (sRaw in sentences) {
                val s = sRaw.trim()
                // Length counts characters, so "我叫小明" (exactly 4) passes and the empty piece is
                // dropped.
                if (s.length < 4 || s.length > 80) continue
                if (s.endsWith("？") || s.endsWith("?")) continue
                // The question-word test is a substring test. "我有几个孩子" is rejected because it
                // contains "几".
                if (listOf("什么", "谁", "吗", "哪", "几", "为什么", "是不是")
                        .any { s.contains(it) }) continue
                val isAssertion = assertionStarters.any { s.startsWith(it) }
                if (!isAssertion) continue
                // known holds the stored texts plus every sentence accepted in this run. A
                // sentence repeated across the scanned messages is therefore written only once.
                if (!known.add(s)) continue
                // 写入持久记忆（写入失败也计数）
                runCatching { memoryStore.appendMemory(s, "brain") }
                written++
            }
        }
        if (written > 0) {
            Log.d("TorlaNo-Brain", "distill 沉淀记忆 +$written")
        }
    }

    /**
     * Distilling first lets memories saved now show up in the memory brief that proactiveTick
     * reads. Each step is wrapped separately, so a failure in one does not stop the other.
     */
    suspend fun consolidate() {
        // 本地先做一轮实时记忆沉淀（不耗 API 额度）
        runCatching { distillMemories() }
        // 然后再跑 LLM 主动建议（消耗额度）
        runCatching { proactiveTick() }
    }

    // ---------------------------------------------------------------------
    // ⇣ 自我纠错闭环
    // ---------------------------------------------------------------------

    suspend fun recordLesson(scene: String, reason: String, improvement: String): String {
        // A blank scene returns before anything is written.
        if (scene.isBlank()) return "教训为空"
        brainStore.addLesson(scene, reason, improvement)
        // The first matching branch wins. For example, "语音搜索失败" becomes "speech", not "plugin".
        val cls = when {
            scene.contains("语音") || scene.contains("识别") || scene.contains("打断") -> "speech"
            scene.contains("搜索") || scene.contains("天气") || scene.contains("插件") -> "plugin"
            scene.contains("记忆") || scene.contains("忘记") -> "memory"
            else -> "answer"
        }
        // Tokens are split on punctuation and whitespace and kept only if at least two characters
        // long. For example, "天气查询失败，结果错误" gives the trigger "天气查询失败". Text with no usable token
        // falls back to its first four characters.
        val keywords = scene.split(Regex("[，。！？,.!?\\s]")).filter { it.length >= 2 }
        brainStore.addRule(
            action = cls,
            trigger = keywords.firstOrNull() ?: scene.take(4),
            rule = improvement
        )
        return "已记录教训并自进化规则（action=$cls）"
    }

    /**
     * 实时学习：根据用户刚说的话和已知记忆，让 LLM 主动提议一件能立刻帮到他的具体小事。
     *
     * 没有 LLM、没有配置或 API Key 为空、调用失败、回答为空/"不用"/超过 60 字时返回 null。
     */
    suspend fun suggestAction(query: String, recentMemories: ArrayList<String>): String? {
        // Returns null when there is no client, when settings are missing or fail to load, or when
        // the API key is blank.
        val client = llm ?: return null
        val cfg = runCatching { profile?.loadSettings() }.getOrNull() ?: return null
        if (cfg.apiKey.isBlank()) return null
        val msgs = ArrayList<LlmMessage>().apply {
            add(LlmMessage(
                role = "system",
                content = "你是 TorlaNo 的主动助手。用户刚说完一句话，你基于已知记忆，" +
                    "主动提议一件能立刻帮到他的具体小事（帮他准备/整理/提醒/补充）。" +
                    "要求：只说 1 条，30 字内，口语自然像人说的话，不要寒暄不要列点。" +
                    "如果没什么好提议就说：不用。"
            ))
            add(LlmMessage(
                role = "user",
                content = "用户刚说：「${query.take(60)}」\n" +
                    "我记着：${recentMemories.joinToString("；")}\n" +
                    "→ 我的主动提议："
            ))
        }
        // runCatching and the returned value's own getOrNull both map failure to null. The empty
        // callback ignores streamed chunks, so only the final content is used.
        val resp = runCatching { client.streamChat(cfg, msgs, null) {} }.getOrNull()?.getOrNull() ?: return null
        val raw = resp.content
        val line = raw.trim()
        // Any reply containing "不用", even inside a longer sentence, is dropped. The cap is 60
        // characters, although the prompt asks for 30.
        if (line.isEmpty() || line.contains("不用") || line.length > 60) return null
        return line
    }

    /**
     * 主动出击：最近一条用户消息含"计划/准备/想/需要/项目/明天/下周/写/做/整理"这类词时，
     * 结合最近的记忆生成一条主动提议（LLM 不可用时用本地模板）。
     * 已有相似提议则跳过，否则记录提议并回调 [onProactive]。
     */
    suspend fun proactiveTick() {
        // Only the last eight messages are considered, and only those with the USER role.
        val userMsgs = chat.store.messages.value
            .takeLast(8)
            .filter { it.role == ChatRole.USER }
        if (userMsgs.isEmpty()) return
        val lastUser = userMsgs.last().content
        val hints = listOf("计划", "准备", "想", "需要", "项目", "明天", "下周", "写", "做", "整理", "提醒", "希望", "帮我", "设计", "安排")
        // A substring test on a broad word list: any message containing "想" or "做" qualifies.
        if (hints.none { lastUser.contains(it) }) return

        // 取最近 6 条记忆，每条截 50 字，交给 LLM 拟一个简短、具体、可执行的主动建议
        val brief = memoryStore.loadMemories().takeLast(6).map { it.text.take(50) }
        // With no memories there is no proposal, even if an LLM is available.
        if (brief.isEmpty()) return
        // The local template quotes brief[0], the oldest of the six items taken.
        val proposal = suggestAction(lastUser, ArrayList(brief))
            ?: "基于你提到「${lastUser.take(20)}」，我记得 ${brief[0]}；需要我帮你进一步准备或整理吗？"
        // Near-duplicates are skipped before saving, so onProactive never sees them.
        if (brainStore.hasSimilarProposal(proposal)) return
        brainStore.addProposal(proposal)
        onProactive(proposal)
        Log.d("TorlaNo-Brain", "PROACTIVE: ${proposal.take(60)}")
    }

    /**
     * 把一句确凿的事实写进长期记忆；问句、过短或过长的文本会被忽略。
     */
    suspend fun rememberFact(text: String, source: String = "brain"): String {
        val cleaned = text.trim()
        // The accepted range is 4 to 160 characters, the same range restoreBackup uses for memory
        // lines.
        if (cleaned.length < 4 || cleaned.length > 160) return "已忽略（长度不适合作为记忆）"
        if (cleaned.endsWith("？") || cleaned.endsWith("?") || cleaned.endsWith("吗")) {
            return "已忽略（这是问句不是记忆）"
        }
        // 去重：已有相同记忆则不写入
        val existing = memoryStore.loadMemories()
        // Duplicates are checked by exact text after trimming; a change in spacing inside the text
        // counts as new.
        val dup = existing.any { it.text == cleaned }
        if (dup) return "记忆已存在，未重复写入"
        memoryStore.appendMemory(cleaned, source)
        return "已记住：${cleaned.take(40)}"
    }

    // ---------------------------------------------------------------------
    // ⇣ 一键备份 / 恢复
    // ---------------------------------------------------------------------

    suspend fun exportBackup(): String {
        // Each load that fails becomes an empty section instead of aborting the export.
        val mems = runCatching { memoryStore.loadMemories() }.getOrDefault(emptyList<MemoryItem>())
        val rules = runCatching { brainStore.loadRules() }.getOrDefault(emptyList())
        val lessons = runCatching { brainStore.loadLessons() }.getOrDefault(emptyList())
        val proposals = runCatching { brainStore.loadProposals() }.getOrDefault(emptyList())
        val sb = StringBuilder("""# TorlaNo 超级大脑备份

> 这是可恢复备份：AI 阅读本文件即可恢复以下全部记忆/规则/教训/提议。

""")
        sb.append("## 长期记忆 (${mems.size} 条)\n")
        mems.forEachIndexed { i, m ->
            sb.append("${i + 1}. ${m.text}\n")
        }
        sb.append("\n## 自我进化规则 (${rules.size} 条)\n")
        rules.forEachIndexed { i, r ->
            sb.append("${i + 1}. [action=${r.action}, trigger=${r.trigger}, gen=${r.gen}] ${r.rule}\n")
        }
        sb.append("\n## 失败教训 (${lessons.size} 条)\n")
        lessons.forEachIndexed { i, l ->
            sb.append("${i + 1}. 场景:${l.situation} 原因:${l.cause} 改进:${l.fix}${if (l.fixed) " (已修复)" else ""}\n")
        }
        sb.append("\n## 主动提议记录 (${proposals.size} 条)\n")
        proposals.forEachIndexed { i, p ->
            sb.append("${i + 1}. $p\n")
        }
        return sb.toString()
    }

    suspend fun restoreBackup(content: String): String {
        if (content.isBlank()) return "备份内容为空"
        var added = 0
        // 已有记忆，用于去重
        val known = memoryStore.loadMemories().map { it.text }.toMutableSet()
        // 1) 长期记忆
        val memBlock = extractSection(content, "## 长期记忆")
        memBlock.split("\n").forEach { ln ->
            val cleaned = ln.replace(Regex("^\\s*\\d+\\.\\s*"), "").trim()
            if (cleaned.length in 4..160 && known.add(cleaned)) {
                // Counted even if the append fails.
                runCatching { memoryStore.appendMemory(cleaned, "restore") }; added++
            }
        }
        // 2) 自进化规则
        val rulesBlock = extractSection(content, "## 自我进化规则")
        rulesBlock.split("\n").forEach { ln ->
            val m = Regex("\\[action=([^,]+), trigger=([^,]+), gen=(\\d+)\\]\\s*(.*)").find(ln) ?: return@forEach
            val action = m.groupValues[1].trim()
            val trigger = m.groupValues[2].trim()
            val rule = m.groupValues[4].trim()
            if (rule.isNotEmpty()) {
                runCatching { brainStore.addRule(action, trigger, rule) }; added++
            }
        }
        // 3) 教训
        val lessonBlock = extractSection(content, "## 失败教训")
        lessonBlock.split("\n").forEach { ln ->
            val m = Regex("场景:(.+?)\\s+原因:(.+?)\\s+改进:(.+?)(?:\\(已修复\\))?$").find(ln) ?: return@forEach
            val scene = m.groupValues[1].trim()
            val reason = m.groupValues[2].trim()
            val imp = m.groupValues[3].trim()
            // A lesson is added for every matching line.
            runCatching { brainStore.addLesson(scene, reason, imp) }; added++
        }
        return "恢复完成：新增/补齐 $added 条记忆与规则"
    }

    private fun extractSection(s: String, header: String): String {
        // The section starts after the end of the header's own line.
        val s2 = s.indexOf(header); if (s2 < 0) return ""
        val s3 = s.indexOf("\n", s2); if (s3 < 0) return ""
        // The section ends at the nearest later occurrence of any other known header, or at the
        // end of the text. An export therefore yields the memory block up to "## 自我进化规则".
        val es = listOf("## 长期记忆", "## 自我进化规则", "## 失败教训", "## 主动提议记录")
            .filter { it != header }
            .mapNotNull { e -> s.indexOf(e, s3).takeIf { it > 0 } }
            .minOrNull() ?: s.length
        return s.substring(s3, es).trim()
    }

    // ---------------------------------------------------------------------
    // ⇣ 反思最近一次失败
    // ---------------------------------------------------------------------

    suspend fun reflectLastFailure(): String? {
        // Only one lesson is loaded; when none is active, the method returns null.
        val last = brainStore.loadActiveLessons(1).firstOrNull() ?: return null
        // Scene, cause and fix are cut to 20, 30 and 40 characters so the reply stays short.
        return "我复盘到上次「${last.situation.take(20)}」没处理好（${last.cause.take(30)}），我会按改进方案来：${last.fix.take(40)}"
    }
}
