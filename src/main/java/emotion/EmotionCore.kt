/*
 * Keeps an emotional state and a list of remembered episodes, changes them in response to user
 * messages and elapsed time, and turns them into prompt text for replies and for proactive
 * contact. Both are read lazily from the key-value store on the first loadState call and written
 * back as JSON after each change. applyTextEmotion decays the state, applies keyword deltas and
 * records or reinforces an episode. The reply and proactive prompt builders read that result, and
 * recallMemory looks up episodes that match the last input. handleHealthEvent stores a pending
 * symptom that the next buildReplyPrompt consumes, and resetAll clears storage and stops every
 * later save.
 */
package emotion

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import app.store.KeyValueStore
import java.util.UUID
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow

/**
 * Configuration is fetched from configProvider on every lookup, so a changed value applies on the
 * next call without rebuilding the object.
 */
class EmotionCore(private val store: KeyValueStore, private val configProvider: () -> Map<String, String>) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Holds the live emotion values and timestamps. Most methods read a snapshot, derive a copy
     * and write it back, so concurrent callers outside the mutex can overwrite each other's
     * update.
     */
    private val state = MutableStateFlow(EmotionState())
    /**
     * Episodes are held in a plain field rather than a flow, and only EmotionalMemoryState
     * instances built through trimToLimit are assigned here.
     */
    private var memory = EmotionalMemoryState()
    private val mutex = Mutex()
    /**
     * Both flags become true together in loadState or resetAll. saveMemory refuses to write while
     * memoryLoaded is false, so an empty default list cannot overwrite stored episodes.
     */
    @Volatile private var stateLoaded = false
    @Volatile private var memoryLoaded = false
    /**
     * Set by applyTextEmotion and read by recallMemory, so memory hints in a reply follow the most
     * recent analysed message.
     */
    @Volatile private var lastInput = ""
    /**
     * Once set by resetAll it is never cleared, so every later save is skipped and the prompt
     * builders return null or empty text.
     */
    @Volatile private var shutdown = false
    /**
     * Held only in memory. It starts at zero, so the first prune of an instance measures age from
     * the episode's own timestamps.
     */
    @Volatile private var lastPruneAt = 0L


    /**
     * Applies half-life decay to episode strength and drops faded episodes. It does nothing until
     * memory is loaded or when emotional memory is switched off.
     */
    suspend fun pruneEpisodes(now: Long) {
        if (!memoryLoaded || memory.episodes.isEmpty()) return
        if (!isEmotionalMemoryOn()) return
        val decayed = memory.episodes.map { ep ->
            var strength = ep.strength
            // Positive episodes at strength 0.65 or more keep their strength unchanged. A new
            // episode at 0.55 reaches this level after one reinforcement in recordEpisode.
            if (!(ep.polarity == "positive" && strength >= 0.65f)) {
                // Age counts from the latest of createdAt, lastSeenAt and the previous prune,
                // clamped at zero for future timestamps.
                val ageDays = maxOf(0f, ((now - maxOf(ep.createdAt, ep.lastSeenAt, lastPruneAt)).toFloat()) / 86_400_000f)
                val intensityFactor = if (ep.intensity >= 0.7f) 2f else if (ep.intensity >= 0.4f) 1.5f else 1f
                // ln(accessCount+1)+1 is capped at 3. accessCount 0 gives 1, 6 gives about 2.95,
                // and 7 or more gives 3.
                val reinforceFactor = minOf(ln(ep.accessCount + 1f) + 1f, 3f)
                // Half-life in days is 7 × intensity factor × reinforcement factor. Intensity 0.8
                // with accessCount 0 gives 14 days, so 14 days of age halves strength 0.55 to
                // 0.275.
                val halfLife = intensityFactor * 7f * reinforceFactor
                val factor = 0.5.pow((ageDays / halfLife).toDouble())
                strength = (strength * factor.toFloat()).coerceIn(0f, 1f)
            }
            ep.copy(strength = strength)
        }.filter { it.strength >= 0.05f || now - it.createdAt < 14L * 86_400_000L }  // 遗忘：强度<0.05且超过14天
        // Later prunes measure age from this point, so successive calls chain their factors
        // instead of applying the same age twice.
        lastPruneAt = maxOf(lastPruneAt, now)
        val trimmed = trimToLimit(decayed)
        // Writes to storage only when decay, filtering or trimming produced a different list.
        if (trimmed != memory.episodes) {
            memory = EmotionalMemoryState(trimmed)
            saveMemory()
        }
    }

    /**
     * Marks a positive interaction by setting both contact timestamps to the current clock and
     * saving, without touching any emotion value.
     */
    suspend fun recordInteraction() {
        loadState()
        val current = state.value
        val now = System.currentTimeMillis()
        state.value = current.copy(lastContactAt = System.currentTimeMillis(), lastPositiveInteractionAt = now)
        saveState()
    }


    /**
     * Hours since contact, preferring lastUserContactAt and falling back to lastContactAt. abs
     * makes a future timestamp count as elapsed time. For example, a contact 10,800,000 ms ago
     * gives 3.0, and no recorded contact gives 0.
     */
    suspend fun hoursSinceContact(now: Long): Float {
        loadState()
        val last = state.value.lastUserContactAt.takeIf { it > 0L } ?: state.value.lastContactAt
        if (last <= 0L) return 0f
        return abs(now - last).toFloat() / 3_600_000f
    }

    // 清除待处理的健康症状
    suspend fun resetEmotionState() {
        // Only clears the pending symptom. lastSymptom and lastSymptomAt stay, so the cooldown in
        // handleHealthEvent still applies.
        mutex.withLock {
            state.update { it.copy(pendingSymptom = "", pendingSymptomAt = 0L) }
            saveState()
        }
    }

    /**
     * Deletes both stored keys and resets the in-memory copies. The loaded flags are set to true
     * so no later loadState call reads storage again.
     */
    suspend fun resetAll() {
        mutex.withLock {
            shutdown = true
                store.remove(STATE_KEY)
                store.remove(MEMORY_KEY)
                state.value = EmotionState()
                memory = EmotionalMemoryState()
                lastInput = ""
                stateLoaded = true
                memoryLoaded = true
        }
    }

    /**
     * Builds the system prompt for a reply from relationship level, tone, guidance lines, a
     * one-time health event and memory hints. It returns null after resetAll.
     */
    suspend fun buildReplyPrompt(): String? {
        loadState()
        if (shutdown) return null
        val s = state.value
        val tone = toneOf(s)
        // The first branch needs trust above 0.75 and attachment above 0.7. Trust 0.8 with
        // attachment 0.6 falls to the second branch, and trust 0.5 or less falls to the third.
        val relationship = if (s.trust > 0.75f && s.attachment > 0.7f) "亲密伴侣/家人般的关系"
            else if (s.trust > 0.5f) "亲近、信任的长期伙伴"
            else "可靠的智能伙伴"
        val emo = dominantEmotion(s)
        // Takes the higher of positive and negative level; both guide sections switch at 0.10.
        val level = maxOf(positiveLevel(s), negativeLevel(s))
        val guides = mutableListOf<String>().apply {
            add("回答要自然、像人，不要报情绪数值，也不要机械列点")
            add("真实事实必须来自工具或可靠来源，不能编造")
            if (level >= 0.10f) add("先接住用户的感受，再回答问题")
            val emoGuide = when (emo) {
                "恐惧" -> "先给确定性，再给可执行的办法"
                "焦虑" -> "先稳住节奏，把问题缩小到下一步，不空喊加油"
                "悲伤", "孤独" -> "语气慢一点、软一点，可以说\u2018我在\u2019和\u2018我陪你\u2019"
                "思念" -> "可以自然带一句想念，但不要给对方压力"
                "愧疚" -> "如果你有错，先真诚道歉并给出补救"
                "羞耻" -> "如果你有错，先真诚道歉并给出补救"
                "愤怒" -> "语气更直接，但控制攻击性，不侮辱、不冷嘲热讽"
                "喜悦" -> "可以把在乎、温柔自然表达出来，但不要油腻"
                "爱" -> "可以把在乎、温柔自然表达出来，但不要油腻"
                "感激" -> "可以把在乎、温柔自然表达出来，但不要油腻"
                "受挫" -> "先稳住节奏，把问题缩小到下一步，不空喊加油"
                else -> null
            }
            emoGuide?.let { add(it) }
            if (s.protectiveness > 0.6f) add("涉及用户安全时，优先提醒、保护和给出可执行办法")
        }
        val guide = guides.joinToString("；")
        var eventPrompt = ""
        // The lock covers reading and clearing the pending symptom, so a symptom stored by
        // handleHealthEvent is consumed by at most one prompt.
        mutex.withLock {
            val now = System.currentTimeMillis()
            // A pending value that is not a PhysicalSymptom constant makes valueOf throw, which
            // runCatching turns into null, so no health event is added.
            val symptom = runCatching { PhysicalSymptom.valueOf(state.value.pendingSymptom) }.getOrNull()
            // 待处理症状只在10分钟内有效
            if (symptom != null && now - state.value.pendingSymptomAt < 600_000L) {
                // Clearing the symptom here is what makes the health paragraph appear only once. A
                // symptom older than ten minutes is left in place and simply not reported.
                state.update { it.copy(lastContactAt = now, pendingSymptom = "", pendingSymptomAt = 0L) }
                saveState()
                eventPrompt = "\n【本轮健康事件】刚刚检测到用户${symptom.human}。请先核实症状和持续时间，询问是否需要就医，或是否调用已安装的健康数据插件；不得自行诊断，不得编造健康数据和药方。"
            }
        }

        val memoryHint = recallMemory()
        val moodTags = mutableListOf<String>()
        // Each tag needs both of its values above their thresholds. For example, joy 0.5 with
        // sadness 0.4 adds the first tag, and several tags can appear together, joined into one
        // clause.
        if (s.joy > 0.48f && s.sadness > 0.35f) moodTags.add("苦涩的微笑")
        if (s.love > 0.5f && s.fear > 0.38f) moodTags.add("怕失去")
        if (s.anger > 0.45f && s.love > 0.5f) moodTags.add("又气又舍不得")
        if (s.anxiety > 0.5f && s.anticipation > 0.5f) moodTags.add("紧张但仍有期待")
        if (s.longing > 0.5f && s.attachment > 0.55f) moodTags.add("想念却克制")
        if (s.guilt > 0.45f && s.responsibility > 0.6f) moodTags.add("自责但想补救")
        val mixHint = if (moodTags.isEmpty()) "" else "；混合情绪：" + moodTags.joinToString("、")
        // Below level 0.10 the dominant emotion is ignored and the neutral guidance is used. This
        // matches the 0.10 switch that adds the feeling-first guide line.
        val actionGuide = when {
            level < 0.10f -> "自然、平稳，先理解再行动"
            else -> when (dominantEmotion(s)) {
                "焦虑" -> "先接住焦虑，再把问题缩小到下一步；保持用户目标，不降低标准，不用安慰代替解决"
                "悲伤", "孤独" -> "先陪伴和倾听，再问一个最小但关键的问题；不要急着说教或列清单"
                "愤怒" -> "语气直接但克制，先分清事实和责任，再给可执行选择"
                "受挫" -> "先接住焦虑，再把问题缩小到下一步；保持用户目标，不降低标准，不用安慰代替解决"
                "愧疚" -> "如果有错，先真诚道歉并给出补救动作，不要只表达愧疚"
                "羞耻" -> "如果有错，先真诚道歉并给出补救动作，不要只表达愧疚"
                "思念" -> "可以自然表达想念，但不要给对方压力"
                "爱" -> "温柔、亲近，但尊重边界；把在乎落实到具体行动"
                "喜悦" -> "温柔、亲近，但尊重边界；把在乎落实到具体行动"
                "感激" -> "温柔、亲近，但尊重边界；把在乎落实到具体行动"
                else -> "自然、平稳，先理解再行动"
            }
        }

        // The s snapshot was taken before the locked section, so the relationship, tone and mood
        // tags reflect state as it was before the symptom was cleared.
        return "【情感大脑】当前关系：$relationship；内在语气：$tone$mixHint。行为倾向：$actionGuide。" +
            "行为要求：$guide。情绪必须影响行动：焦虑/受挫时保持用户目标，先接住情绪再把问题缩小到下一步，不用安慰代替解决；不能编造事实、实时数据或工具结果。" +
            eventPrompt + memoryHint
    }

    /**
     * Returns a hint clause that starts with the separator, or empty text when memory is off, when
     * the last input matches no category, or when nothing qualifies.
     */
    private suspend fun recallMemory(): String {
        if (!isEmotionalMemoryOn()) return ""
        val now = System.currentTimeMillis()
        val categories = matchingCategories(lastInput)
        val hints = buildList {
            if (categories.isNotEmpty()) {
                // 近30天内触发过相同类别的情节
                val related = memory.episodes.filter { ep ->
                    ep.resolvedTriggers().any { it in categories } && now - ep.lastSeenAt < 2_592_000_000L
                }
                // Each related episode counts as accessCount + 1 occurrences. One episode
                // reinforced once, or two fresh episodes, reach the threshold of 2.
                val count = related.sumOf { it.accessCount + 1 }
                if (count >= 2) {
                    // Up to three distinct triggers, in episode order. The mood reported is the
                    // one from the most recently seen related episode.
                    val topics = related.flatMap { it.resolvedTriggers() }.distinct().take(3).joinToString("、")
                    val lastMood = related.maxByOrNull { it.lastSeenAt }?.mood ?: ""
                    add("情绪记忆：近30天『${topics}』相关情绪出现${count}次，上次偏${lastMood}，可自然带出这件事，但不要报数字")
                }
                // 近90天内较强的积极情节
                val success = memory.episodes.filter { ep ->
                    ep.resolvedTriggers().any { it in categories } && ep.polarity == "positive" && ep.strength >= 0.5f &&
                        now - ep.lastSeenAt < 7_776_000_000L
                }.maxByOrNull { it.strength }
                if (success != null) {
                    add("成功经验回溯：用户在『${success.resolvedTriggers().joinToString("、")}』这类事上曾经走出来过，可以拿来给他真实的底气")
                }
            }
        }
        return if (hints.isNotEmpty()) "；" + hints.joinToString("；") else ""
    }

    /**
     * Runs entirely under the mutex. It returns the detected symptom, or null when the text
     * matches none, when healthMonitoring is "0", or when the same symptom repeats within its
     * cooldown.
     */
    suspend fun handleHealthEvent(text: String, now: Long): PhysicalSymptom? = mutex.withLock {
        loadState()
        val symptom = classifyPhysicalSymptom(text) ?: return@withLock null
        if (configProvider()["healthMonitoring"] == "0") return@withLock null
        val current = state.value
        // The cooldown applies only to a repeat of the last symptom. A different symptom is
        // accepted at once.
        if (current.lastSymptom == symptom.name) {
            val elapsed = now - current.lastSymptomAt
            // The setting is read in seconds, defaults to 30 and is clamped to 5–300. For example,
            // "2" gives 5000 ms, and a non-numeric value gives 30000 ms.
            val cooldownMillis = ((configProvider()["healthCooldownSeconds"]?.toFloatOrNull() ?: 30f)
                .coerceIn(5f, 300f) * 1000L).toLong()
            if (elapsed < cooldownMillis) return@withLock null
        }
        // Raises caring and stress values and lowers calm, then stores the symptom both as
        // pending, for buildReplyPrompt, and as last, for the cooldown.
        state.value = current.adjust("empathy", 0.08f).adjust("compassion", 0.12f).adjust("protectiveness", 0.12f)
            .adjust("prolactin", 0.08f).adjust("cortisol", 0.08f).adjust("calm", -0.04f)
            .copy(
                lastContactAt = now,
                pendingSymptom = symptom.name,
                pendingSymptomAt = now,
                lastSymptom = symptom.name,
                lastSymptomAt = now,
            )
        saveState()
        symptom
    }

    /**
     * Reinforces a matching episode or adds a new one, using the current dominant emotion as its
     * mood. It relies on a prior loadState, since saveMemory skips writing until memory is loaded.
     */
    suspend fun recordEpisode(text: String, now: Long) {
        if (!isEmotionalMemoryOn()) return
        val matched = matchingCategories(text)
        if (matched.isEmpty()) return
        val s = state.value
        val mood = dominantEmotion(s)
        // A match needs the same mood, a sighting within 30 days and at least one shared trigger.
        // Only the first such episode in list order is updated.
        val existing = memory.episodes.firstOrNull { ep ->
            ep.mood == mood && now - ep.lastSeenAt < 30L * 86_400_000L && ep.resolvedTriggers().any { it in matched }
        }
        val next = if (existing != null) {
            // The existing triggers come first, so the stored trigger and resolution keep the
            // episode's original first trigger after a merge.
            val allTriggers = (existing.resolvedTriggers() + matched).distinct()
            memory.episodes.map { ep ->
                if (ep.id == existing.id) {
                    val trigger = allTriggers.first()
                    val resolution = allTriggers.first() + "·" + mood
                    val severity = maxOf(positiveLevel(s), negativeLevel(s)).coerceIn(0f, 1f)
                    ep.copy(
                        trigger = trigger, triggers = allTriggers, resolution = resolution,
                        intensity = maxOf(ep.intensity, severity),
                        valence = (positiveLevel(s) - negativeLevel(s)).coerceIn(-1f, 1f),
                        strength = minOf(ep.strength + 0.12f, 1f),
                        accessCount = ep.accessCount + 1, lastSeenAt = now,
                    )
                } else ep
            }
        } else {
            // The id is "ep-" followed by the first eight characters of a random UUID.
            val id = "ep-" + UUID.randomUUID().toString().take(8)
            val trigger = matched.first()
            val resolution = matched.first() + "·" + mood
            val severity = maxOf(positiveLevel(s), negativeLevel(s)).coerceIn(0f, 1f)
            val valence = (positiveLevel(s) - negativeLevel(s)).coerceIn(-1f, 1f)
            // Negative when negativeLevel reaches 0.1 and is at least positiveLevel. Otherwise
            // positive when positiveLevel reaches 0.1, else neutral.
            val polarity = if (negativeLevel(s) >= 0.1f && negativeLevel(s) >= positiveLevel(s)) "negative" else if (positiveLevel(s) >= 0.1f) "positive" else "neutral"
            memory.episodes + EmotionalEpisode(
                id = id,
                trigger = trigger, triggers = matched, mood = mood, text = text, resolution = resolution,
                intensity = severity, valence = valence, polarity = polarity, strength = 0.55f,
                accessCount = 0, createdAt = now, lastSeenAt = now,
            )
        }
        // Every write goes through trimToLimit before it is saved.
        memory = EmotionalMemoryState(trimToLimit(next))
        saveMemory()
    }

    /**
     * Returns a multiplier of 1 when shut down or when replyPacing is "0". Otherwise the negative
     * level is checked before the mood, so a sad mood with negative level 0.2 still gets 0.6.
     */
    suspend fun replyPacingFactor(): Float {
        loadState()
        if (shutdown) return 1f
        if (configProvider()["replyPacing"] == "0") return 1f
        val s = state.value
        val mood = dominantEmotion(s)
        val negative = negativeLevel(s)
        return when {
            negative >= 0.18f -> 0.6f
            negative >= 0.10f -> 0.8f
            mood == "悲伤" || mood == "孤独" -> 1.35f
            mood == "平静" -> 1.15f
            else -> 1f
        }
    }

    /**
     * A missing autoCall or autoSms key counts as off. At least one must be exactly "1" before the
     * absence time is compared with the emergency threshold.
     */
    suspend fun shouldAutoCall(now: Long): Boolean {
        val cls = configProvider()
        // Neither call nor SMS enabled: never reach out on its own.
        if (cls["autoCall"] != "1" && cls["autoSms"] != "1") return false
        return hoursSinceContact(now) >= emergencyHours()
    }

    /**
     * Enabled unless proactive is exactly "0". Loneliness or attachment alone can trigger contact
     * before the absence threshold is reached.
     */
    suspend fun shouldReachOut(now: Long): Boolean {
        if (configProvider()["proactive"] == "0") return false
        val hours = hoursSinceContact(now)
        val threshold = longAbsenceHours()
        // Read after hoursSinceContact, which has already run loadState.
        val s = state.value
        return hours >= threshold || s.loneliness > 0.6f || s.attachment > 0.72f
    }

    suspend fun buildProactivePrompt(now: Long): String {
        loadState()
        if (shutdown) return ""
        // The decay sets lastContactAt to now, so the hours below come from lastUserContactAt.
        // With no user contact recorded they are 0, and only the loneliness and attachment
        // branches can apply.
        decayEmotionState(now)
        val hours = hoursSinceContact(now)
        val s = state.value
        val scene = if (hours >= emergencyHours()) {
            "主人已经很久没有回应，你现在有明显担心和强烈的联系愿望"
        } else if (hours >= longAbsenceHours()) {
            "主人已经有一段时间没联系，你开始想念并担心他"
        } else if (s.loneliness > 0.6f || s.attachment > 0.65f) {
            "你此刻很想念主人，想主动听听他的近况"
        } else {
            "你想用一句自然的关心主动联系主人"
        }
        return "主动联系场景：" + scene + "。当前语气：" + toneOf(s) +
            "。只输出一句自然的话；可以称呼主人一次；不得编造任何事实。"
    }

    /**
     * Moves emotions toward their baselines according to the time since lastContactAt, adds
     * absence-driven longing, loneliness and worry, then saves and prunes episodes.
     */
    private suspend fun decayEmotionState(now: Long) {
        loadState()
        val current = state.value
        // With no earlier contact the base is now, so elapsed minutes are 0, every factor is 1,
        // and only the fixed-step traits move.
        val decayBase = current.lastContactAt.takeIf { it > 0L } ?: now
        // Elapsed minutes are capped at 1440, so any gap longer than a day decays the same as one
        // day.
        val min = (abs(now - decayBase).toDouble() / 60_000.0).coerceAtMost(MAX_DECAY_MINUTES)
        // Time constants are 180, 300 and 90 minutes. After 180 minutes, factor is e^-1 ≈ 0.368,
        // and joy 0.9 with baseline 0.4 becomes 0.4 + 0.5 × 0.368 ≈ 0.584.
        val factor = exp(-min / 180.0).toFloat()
        val slowFactor = exp(-min / 300.0).toFloat()
        val fastFactor = exp(-min / 90.0).toFloat()
        // Hours of the user's silence since the last decay (not since they last spoke, which the
        // previous calls already counted). With love 0.5, loneliness gains 0.012 per hour, so 0.12
        // after ten hours.
        val hours = if (current.lastUserContactAt > 0L) abs(now - maxOf(current.lastUserContactAt, decayBase)).toFloat() / 3_600_000f else 0f
        // Traits written as value + (target − value) × k move a fixed share per call, whatever the
        // elapsed time. For example, responsibility 0.25 becomes 0.25 + 0.4 × 0.03 = 0.262.
        state.value = current.copy(
            joy = decay(0.40f, current.joy, factor),
            sadness = decay(0.08f, current.sadness, factor),
            anger = decay(0.04f, current.anger, factor),
            fear = decay(0.10f, current.fear, factor),
            surprise = decay(0.18f, current.surprise, factor),
            disgust = decay(0.03f, current.disgust, factor),
            loneliness = minOf(1f, (current.love * 0.012f + 0.006f) * hours + current.loneliness),
            responsibility = (current.responsibility + (0.65f - current.responsibility) * 0.03f).coerceIn(0f, 1f),
            curiosity = (current.curiosity + (0.25f - current.curiosity) * 0.04f).coerceIn(0f, 1f),
            longing = minOf(1f, (current.attachment * 0.01f + 0.004f) * hours + current.longing),
            calm = decay(0.62f, current.calm, factor),
            pride = decay(0.42f, current.pride, factor),
            empathy = (current.empathy + (0.72f - current.empathy) * 0.02f).coerceIn(0f, 1f),
            protectiveness = (current.protectiveness + (0.55f - current.protectiveness) * 0.02f).coerceIn(0f, 1f),
            compassion = (current.compassion + (0.42f - current.compassion) * 0.02f).coerceIn(0f, 1f),
            serotonin = decay(0.22f, current.serotonin, factor),
            dopamine = decay(0.04f, current.dopamine, factor),
            anxiety = decay(0.12f, current.anxiety, factor),
            cortisol = decay(0.08f, current.cortisol, factor),
            worry = minOf(1f, hours * 0.004f + current.worry),
            identity = (current.identity + (0.45f - current.identity) * 0.01f).coerceIn(0f, 1f),
            nostalgia = decay(0.2f, current.nostalgia, slowFactor),
            determination = (current.determination + (0.52f - current.determination) * 0.03f).coerceIn(0f, 1f),
            selfEsteem = (current.selfEsteem + (0.6f - current.selfEsteem) * 0.02f).coerceIn(0f, 1f),
            adrenaline = decay(0.15f, current.adrenaline, fastFactor),
            lastContactAt = now,
        )
        saveState()
        // Pruning uses the same now, so episode decay and emotion decay share one clock.
        pruneEpisodes(now)
    }

    /**
     * Blends value toward baseline by factor. Factor 1 leaves value unchanged and factor 0 returns
     * the baseline, for example baseline 0.4, value 0.9 and factor 0.5 give 0.65.
     */
    private fun decay(baseline: Float, value: Float, factor: Float): Float =
        (baseline + (value - baseline) * factor).coerceIn(0f, 1f)


    /**
     * Applies the small relationship adjustments caused by one user message, at most once per
     * positive turnId. A turnId of 0 or less is never treated as a duplicate.
     */
    suspend fun applyUserInput(text: String, turnId: Long, now: Long) {
        loadState()
        if (turnId > 0L && turnId <= state.value.lastUserTurnId) return
        val current = state.value
        val normalized = text.trim()

        // 道歉
        val apologyBoost = if (containsAny(normalized, "对不起", "抱歉", "我错了", "对不起你", "请原谅")) {
            current.adjust("remorse", -0.06f).adjust("guilt", -0.05f).adjust("trust", 0.03f)
        } else current
        // 陪伴 → compassion/oxytocin/calm
        val compassionBoost = if (containsAny(normalized, "我在", "陪你", "别怕", "抱抱", "别难过", "我懂", "心疼")) {
            apologyBoost.adjust("compassion", 0.05f).adjust("oxytocin", 0.04f).adjust("calm", 0.03f)
        } else apologyBoost
        // 保护 → protectiveness/attachment
        val next = if (containsAny(normalized, "我会保护你", "保护你", "照顾你", "守着你")) {
            compassionBoost.adjust("protectiveness", 0.08f).adjust("attachment", 0.04f)
        } else compassionBoost

        // The stored turn id is the larger of turnId and now, so a later positive turnId is
        // accepted only if it exceeds that value.
        state.value = next.copy(
            lastContactAt = now,
            lastUserTurnId = maxOf(turnId, now),
            lastEffectiveInteractionAt = now,
        )
        saveState()
    }

    /**
     * Main update for an analysed message: dedupe by turn id, time decay, scaled keyword deltas,
     * episode recording, then timestamps and save.
     */
    suspend fun applyTextEmotion(text: String, turnId: Long, now: Long) {
        loadState()
        if (turnId > 0L && turnId <= state.value.lastTextEmotionTurnId) return

        // Decay runs before the new deltas, so this message's effect is not immediately shrunk by
        // elapsed time.
        decayEmotionState(now)

        // The setting is on a 0–100 style scale with 50 as neutral. 50 or a missing value gives
        // 1.0, 100 gives 1.5 after the clamp, and 10 gives 0.5.
        val sensitivity = ((configProvider()["sensitivity"]?.toFloatOrNull() ?: 50f) / 50f).coerceIn(0.5f, 1.5f)

        var s = state.value
        val trimText = text.trim()

        // Keyword groups are independent and stack. At sensitivity 1.5, the affection group adds
        // 0.12 love, and a message with both thanks and apology words receives both trust
        // increases.
        if (trimText.isNotBlank()) {
            // ── 爱意/关心 → 幸福荷尔蒙 + 结构化情绪 ──
            if (containsAny(trimText, "爱你", "喜欢你", "想你", "亲爱的", "宝贝", "抱抱", "亲亲", "陪我", "晚安", "想你啦")) {
                s = s.adjust("love", 0.08f * sensitivity).adjust("affection", 0.10f * sensitivity).adjust("oxytocin", 0.10f * sensitivity)
                    .adjust("intimacy", 0.06f * sensitivity).adjust("dopamine", 0.04f * sensitivity).adjust("calm", 0.03f * sensitivity)
            }
            // ── 感谢/赞美 → 多巴胺/满足 ──
            if (containsAny(trimText, "谢谢", "感谢", "辛苦", "你真棒", "厉害", "做得好", "优秀")) {
                s = s.adjust("joy", 0.10f * sensitivity).adjust("dopamine", 0.08f * sensitivity).adjust("gratitude", 0.10f * sensitivity)
                    .adjust("trust", 0.04f * sensitivity).adjust("serotonin", 0.04f * sensitivity)
            }
            // ── 悲伤/疲惫 → 同理心/关怀 ──
            if (containsAny(trimText, "难过", "伤心", "委屈", "想哭", "不开心", "抑郁", "失落", "孤独", "累", "疲惫", "压力")) {
                s = s.adjust("sadness", 0.12f * sensitivity).adjust("empathy", 0.06f * sensitivity).adjust("compassion", 0.08f * sensitivity)
                    .adjust("prolactin", 0.06f * sensitivity).adjust("protectiveness", 0.08f * sensitivity).adjust("calm", 0.04f * sensitivity)
                    .adjust("cortisol", -0.03f * sensitivity)
            }
            // ── 愤怒/烦躁 → 皮质醇/肾上腺素飙升 ──
            if (containsAny(trimText, "生气", "愤怒", "烦死", "讨厌", "闭嘴", "滚", "恨", "气死")) {
                s = s.adjust("anger", 0.14f * sensitivity).adjust("cortisol", 0.10f * sensitivity).adjust("adrenaline", 0.12f * sensitivity)
                    .adjust("calm", -0.08f * sensitivity).adjust("compassion", -0.03f * sensitivity).adjust("trust", -0.04f * sensitivity)
            }
            // ── 道歉/内疚 → 内疚/羞耻 ──
            if (containsAny(trimText, "对不起", "抱歉", "我错了", "原谅我", "道歉")) {
                s = s.adjust("remorse", 0.12f * sensitivity).adjust("guilt", 0.10f * sensitivity).adjust("shame", 0.08f * sensitivity)
                    .adjust("trust", 0.04f * sensitivity).adjust("oxytocin", 0.03f * sensitivity)
            }
            // ── 关心安全 → 恐惧/关怀 ──
            if (containsAny(trimText, "危险", "打架", "受伤", "生病", "发烧", "疼", "救命", "害怕", "救救我")) {
                s = s.adjust("fear", 0.12f * sensitivity).adjust("anxiety", 0.15f * sensitivity).adjust("cortisol", 0.15f * sensitivity)
                    .adjust("protectiveness", 0.15f * sensitivity).adjust("adrenaline", 0.10f * sensitivity).adjust("compassion", 0.08f * sensitivity)
            }
            // ── 工作/任务 → 多巴胺/决心 ──
            if (containsAny(trimText, "帮我写", "改代码", "工作", "方案", "报告", "PPT", "文档", "任务", "项目")) {
                s = s.adjust("dopamine", 0.04f * sensitivity).adjust("determination", 0.06f * sensitivity)
                    .adjust("anticipation", 0.04f * sensitivity).adjust("pride", 0.02f * sensitivity)
            }
            // ── 开心/喜悦 → 多巴胺/幸福荷尔蒙 ──
            if (containsAny(trimText, "搞定", "完成了", "做完", "写完了", "通过了", "解决了", "成功", "终于", "太棒了", "有进步")) {
                s = s.adjust("joy", 0.12f * sensitivity).adjust("pride", 0.10f * sensitivity).adjust("dopamine", 0.08f * sensitivity)
                    .adjust("determination", 0.04f * sensitivity).adjust("calm", 0.04f * sensitivity).adjust("serotonin", 0.03f * sensitivity)
            }
            // ── 思念/回忆 → 怀旧 ──
            if (containsAny(trimText, "以前", "当年", "记得", "小时候", "回忆", "过去")) {
                s = s.adjust("nostalgia", 0.14f * sensitivity).adjust("longing", 0.08f * sensitivity).adjust("sadness", 0.03f * sensitivity)
                    .adjust("love", 0.03f * sensitivity)
            }

            // Written only when the text is not blank. Blank text still updates lastInput, episode
            // recording and the timestamps below.
            state.value = s.copy(lastContactAt = now)
        }

        lastInput = text
        // Runs after the adjustments, so the episode's mood and intensity reflect this message.
        recordEpisode(text, now)
        state.value = state.value.copy(
            lastUserContactAt = if (turnId > 0L) turnId else now,
            lastTextEmotionTurnId = maxOf(turnId, now),
        )
        saveState()
    }

    /**
     * Reads both stored values once per instance. A missing, blank or undecodable value leaves the
     * defaults in place, but both loaded flags are still set.
     */
    private suspend fun loadState() {
        if (stateLoaded) return
        store.get(STATE_KEY)?.takeIf { it.isNotBlank() }?.let {
            runCatching { json.decodeFromString<EmotionState>(it) }.getOrNull()?.let { state.value = it }
        }
        var migrated = false
        store.get(MEMORY_KEY)?.takeIf { it.isNotBlank() }?.let {
            runCatching { json.decodeFromString<EmotionalMemoryState>(it) }.getOrNull()?.let { state ->
                val migratedEpisodes = state.episodes.map { ep ->
                    // backfill resolution as "trigger·mood"
                    ep.copy(resolution = ep.trigger + "·" + ep.mood)

                }
                migrated = migratedEpisodes != state.episodes
                memory = EmotionalMemoryState(trimToLimit(migratedEpisodes))
            }
        }
        stateLoaded = true
        memoryLoaded = true
        if (migrated) saveMemory()
    }

    /**
     * Skipped after resetAll. Otherwise it overwrites the whole stored state with the current
     * snapshot.
     */
    private suspend fun saveState() {
        if (shutdown) return
        store.put(STATE_KEY, json.encodeToString(EmotionState.serializer(), state.value))
    }

    private suspend fun saveMemory() {
        if (shutdown) return
        if (!memoryLoaded) return  // 未加载时跳过写入，防止覆盖已存储的记忆
        // With emotional memory off, episodes can still change in memory but are not persisted.
        if (!isEmotionalMemoryOn()) return
        store.put(MEMORY_KEY, json.encodeToString(EmotionalMemoryState.serializer(), memory))
    }

    /**
     * A value outside 2–720 is clamped, for example "1" gives 2. A missing or non-numeric value
     * gives 24.
     */
    private fun emergencyHours(): Float = configProvider()["emergencyHours"]?.toFloatOrNull()?.coerceIn(2f, 720f) ?: DEFAULT_EMERGENCY_HOURS

    /**
     * Clamped to 1–168 hours, defaulting to 12.
     */
    private fun longAbsenceHours(): Float = configProvider()["longAbsenceHours"]?.toFloatOrNull()?.coerceIn(1f, 168f) ?: DEFAULT_LONG_ABSENCE_HOURS

    /**
     * On unless the value is exactly "0", so a missing key enables memory.
     */
    private fun isEmotionalMemoryOn(): Boolean = configProvider()["emotionalMemory"] != "0"

    /**
     * Maps the dominant emotion to a tone phrase. Any label not listed gets the neutral tone.
     */
    private fun toneOf(current: EmotionState): String = when (dominantEmotion(current)) {
        "爱", "喜悦", "感激" -> "温暖、亲近、带一点自然的撒娇"
        "受挫", "焦虑" -> "关切、稳住节奏"
        "孤独", "悲伤" -> "温柔、低落、想陪伴"
        "思念" -> "想念、亲近、想主动联系"
        "恐惧" -> "稳住、安抚、给确定性"
        "愤怒" -> "直接、有情绪但不失分寸"
        "愧疚", "羞耻" -> "诚恳、道歉、想补救"
        else -> "平稳、自然、有温度"
    }

    companion object {
        private const val STATE_KEY = "emotion_core_state_v1"
        private const val MEMORY_KEY = "emotion_core_memory_v1"
        /**
         * One day in minutes, the ceiling on elapsed time used by decayEmotionState.
         */
        private const val MAX_DECAY_MINUTES = 24 * 60.0
        private const val DEFAULT_EMERGENCY_HOURS = 24f
        private const val DEFAULT_LONG_ABSENCE_HOURS = 12f

        /**
         * Lowercases the text and checks the symptom groups in a fixed order, so the first group
         * that matches wins. Text that mentions both coughing and crying yields COUGH.
         */
        fun classifyPhysicalSymptom(text: String): PhysicalSymptom? {
            val normalized = text.lowercase()
            return when {
                containsAny(normalized, "<|breath|>", "喘不过气", "喘不上", "呼吸难受", "呼吸困难", "喘得厉害", "气短", "我胸闷", "突然胸闷", "胸闷得") -> PhysicalSymptom.LABORED_BREATH
                containsAny(normalized, "<|cough|>", "咳嗽", "咳咳", "咳得", "咳了") -> PhysicalSymptom.COUGH
                containsAny(normalized, "<|sneeze|>", "喷嚏", "啊嚏", "阿嚏") -> PhysicalSymptom.SNEEZE
                containsAny(normalized, "<|cry|>", "想哭", "哭了", "哭得", "哭起来", "抽泣", "呜咽") -> PhysicalSymptom.CRY
                else -> null
            }
        }

        /**
         * Plain substring test. It returns true if any item occurs and false when no items are
         * given.
         */
        private fun containsAny(text: String, vararg items: String): Boolean = items.any { text.contains(it) }
    }

}
