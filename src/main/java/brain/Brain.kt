package brain

/** The self-evolving brain as the brain.* commands see it (app.brain.MemoryBrain is meant to implement it). */
interface Brain {
    suspend fun recallRules(topic: String): String?
    suspend fun lessons(): String?
    suspend fun learn(situation: String, cause: String, fix: String): String
    suspend fun backup(): String
    suspend fun remember(text: String, source: String): String
    suspend fun restore(content: String): String
}
