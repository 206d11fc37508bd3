/*
 * Keeps lessons, proposals and rules as three JSON lists in a key-value store, one key each. Every
 * add or update reads the whole list, changes it in memory and writes all of it back. Reads give
 * an empty list when the key is missing or its text won't decode.
 */
package app.memory

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import app.store.KeyValueStore

class BrainRepository(private val store: KeyValueStore) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun addLesson(situation: String, cause: String, fix: String): Long {
        // The id is the clock in milliseconds, so two lessons added in the same millisecond share
        // an id.
        val id = System.currentTimeMillis()
        val raw = store.get(KEY_LESSONS)
        val existing = if (raw == null) emptyList() else json.decodeFromString(kotlinx.serialization.builtins.ListSerializer(BrainLesson.serializer()), raw)
        val list = existing + BrainLesson(id, situation, cause, fix)
        store.put(KEY_LESSONS, json.encodeToString(kotlinx.serialization.builtins.ListSerializer(BrainLesson.serializer()), list))
        return id
    }

    suspend fun loadLessons(): List<BrainLesson> {
        val raw = store.get(KEY_LESSONS) ?: return emptyList()
        // Unreadable or incompatible JSON gives an empty list. The next add then throws instead of
        // writing over the stored entries.
        return runCatching { json.decodeFromString(kotlinx.serialization.builtins.ListSerializer(BrainLesson.serializer()), raw) }.getOrDefault(emptyList())
    }

    /**
     * The list is stored in add order, so reversing before take keeps the newest unfixed lessons:
     * with limit 2 and A, B, C stored, the result is C, B.
     */
    suspend fun loadActiveLessons(limit: Int): List<BrainLesson> = loadLessons().filter { !it.fixed }.reversed().take(limit)

    suspend fun addProposal(proposal: String) {
        // Only the newest 30 proposals are kept: with 30 stored, adding one drops the oldest.
        val list = (loadProposals() + proposal).takeLast(30)
        store.put(KEY_PROPOSALS, json.encodeToString(kotlinx.serialization.builtins.ListSerializer(String.serializer()), list))
    }

    suspend fun loadProposals(): List<String> {
        val raw = store.get(KEY_PROPOSALS) ?: return emptyList()
        return runCatching { json.decodeFromString(kotlinx.serialization.builtins.ListSerializer(String.serializer()), raw) }.getOrDefault(emptyList())
    }

    suspend fun addRule(action: String, trigger: String, rule: String): Long {
        val id = System.currentTimeMillis()
        // id and time each read the clock, so they can differ by a millisecond.
        val list = loadRules() + BrainRule(gen = 1, id = id, time = System.currentTimeMillis(), action = action, trigger = trigger, rule = rule, enabled = true)
        store.put(KEY_RULES, json.encodeToString(kotlinx.serialization.builtins.ListSerializer(BrainRule.serializer()), list))
        return id
    }

    suspend fun reinforceRule(action: String, trigger: String, rule: String) {
        // Every rule with exactly this action and trigger, case included, gets gen plus one and
        // the new text. Its time is kept. With no match, nothing is added and the list is written
        // back unchanged.
        val list = loadRules().map { r ->
            if (r.action == action && r.trigger == trigger) r.copy(gen = r.gen + 1, rule = rule) else r
        }
        store.put(KEY_RULES, json.encodeToString(kotlinx.serialization.builtins.ListSerializer(BrainRule.serializer()), list))
    }

    suspend fun loadRules(): List<BrainRule> {
        val raw = store.get(KEY_RULES) ?: return emptyList()
        return runCatching { json.decodeFromString(kotlinx.serialization.builtins.ListSerializer(BrainRule.serializer()), raw) }.getOrDefault(emptyList())
    }

    // Triggers are "|"-separated; a rule matches when the query contains one of them.
    suspend fun searchRules(action: String, query: String): List<String> {
        val q = query.trim()
        // Matches are ranked by gen, then newest time, and only three rule texts return: gens 1,
        // 3, 2 come back as 3, 2, 1.
        return loadRules()
            .filter {
                // A blank trigger, or an empty piece as in "a||b", matches every query, since any
                // string contains the empty string.
                it.enabled &&
                    (action.isBlank() || it.action.contains(action, ignoreCase = true)) &&
                    (q.isBlank() || it.trigger.isBlank() || it.trigger.split("|").any { t -> q.contains(t.trim(), ignoreCase = true) })
            }
            .sortedWith(
                compareByDescending<BrainRule> { it.gen }
                    .thenByDescending { it.time }
            )
            .take(3)
            .map { it.rule }
    }

    suspend fun hasSimilarProposal(text: String): Boolean {
        if (text.length < 4) return false
        // Only the first 12 characters are probed, so two texts that share that prefix count as
        // similar.
        val probe = text.take(12)
        return loadProposals().any { it.contains(probe, ignoreCase = true) }
    }

    private companion object {
        const val KEY_LESSONS = "brain_lessons_v1"
        const val KEY_PROPOSALS = "brain_proposals_v1"
        const val KEY_RULES = "brain_rules_v1"
    }
}
