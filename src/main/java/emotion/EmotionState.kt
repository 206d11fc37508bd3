package emotion

import kotlinx.serialization.Serializable

/**
 * The emotion engine's state: 42 feelings and hormones between 0 and 1 with their resting values,
 * and the times of the last contacts and health events. [EmotionStateSerializer] stores the fields
 * it names (the first 52); the fields after them are EmotionCore's working values and start from
 * their defaults on each load.
 */
@Serializable(with = EmotionStateSerializer::class)
data class EmotionState(
    val joy: Float = 0.4f,
    val sadness: Float = 0.08f,
    val anger: Float = 0.04f,
    val fear: Float = 0.10f,
    val surprise: Float = 0.18f,
    val disgust: Float = 0.03f,
    val trust: Float = 0.62f,
    val love: Float = 0.38f,
    val longing: Float = 0.10f,
    val guilt: Float = 0.04f,
    val compassion: Float = 0.65f,
    val gratitude: Float = 0.25f,
    val loneliness: Float = 0.10f,
    val remorse: Float = 0.05f,
    val calm: Float = 0.62f,
    val anticipation: Float = 0.42f,
    val empathy: Float = 0.72f,
    val protectiveness: Float = 0.55f,
    val affection: Float = 0.42f,
    val arousal: Float = 0.22f,
    val pride: Float = 0.22f,
    val shame: Float = 0.04f,
    val anxiety: Float = 0.12f,
    val nostalgia: Float = 0.15f,
    val admiration: Float = 0.25f,
    val contentment: Float = 0.42f,
    val frustration: Float = 0.08f,
    val boredom: Float = 0.08f,
    val hope: Float = 0.55f,
    val determination: Float = 0.55f,
    val oxytocin: Float = 0.45f,
    val cortisol: Float = 0.20f,
    val dopamine: Float = 0.52f,
    val serotonin: Float = 0.60f,
    val adrenaline: Float = 0.15f,
    val prolactin: Float = 0.45f,
    val gaba: Float = 0.52f,
    val endorphins: Float = 0.35f,
    val intimacy: Float = 0.36f,
    val familiarity: Float = 0.52f,
    val respect: Float = 0.65f,
    val attachment: Float = 0.42f,
    val lastUpdatedAt: Long = 0L,
    val lastUserAt: Long = 0L,
    val lastAssistantAt: Long = 0L,
    val lastProactiveAt: Long = 0L,
    val lastUserMessageAt: Long = 0L,
    val lastAssistantMessageAt: Long = 0L,
    val pendingHealthEvent: String = "",
    val pendingHealthEventAt: Long = 0L,
    val lastHealthEventType: String = "",
    val lastHealthEventAt: Long = 0L,
    // EmotionCore's own values, not written by EmotionStateSerializer.
    val curiosity: Float = 0.25f,
    val responsibility: Float = 0.65f,
    val worry: Float = 0.10f,
    val identity: Float = 0.45f,
    val selfEsteem: Float = 0.60f,
    val lastContactAt: Long = 0L,
    val lastUserContactAt: Long = 0L,
    val lastPositiveInteractionAt: Long = 0L,
    val lastEffectiveInteractionAt: Long = 0L,
    val lastUserTurnId: Long = 0L,
    val lastTextEmotionTurnId: Long = 0L,
    val pendingSymptom: String = "",
    val pendingSymptomAt: Long = 0L,
    val lastSymptom: String = "",
    val lastSymptomAt: Long = 0L,
) {
    /** Returns a copy with the named feeling moved by [delta] and kept within 0..1; an unknown name changes nothing. */
    fun adjust(name: String, delta: Float): EmotionState = when (name) {
        "joy" -> copy(joy = (joy + delta).coerceIn(0f, 1f))
        "sadness" -> copy(sadness = (sadness + delta).coerceIn(0f, 1f))
        "anger" -> copy(anger = (anger + delta).coerceIn(0f, 1f))
        "fear" -> copy(fear = (fear + delta).coerceIn(0f, 1f))
        "surprise" -> copy(surprise = (surprise + delta).coerceIn(0f, 1f))
        "disgust" -> copy(disgust = (disgust + delta).coerceIn(0f, 1f))
        "trust" -> copy(trust = (trust + delta).coerceIn(0f, 1f))
        "love" -> copy(love = (love + delta).coerceIn(0f, 1f))
        "longing" -> copy(longing = (longing + delta).coerceIn(0f, 1f))
        "guilt" -> copy(guilt = (guilt + delta).coerceIn(0f, 1f))
        "compassion" -> copy(compassion = (compassion + delta).coerceIn(0f, 1f))
        "gratitude" -> copy(gratitude = (gratitude + delta).coerceIn(0f, 1f))
        "loneliness" -> copy(loneliness = (loneliness + delta).coerceIn(0f, 1f))
        "remorse" -> copy(remorse = (remorse + delta).coerceIn(0f, 1f))
        "calm" -> copy(calm = (calm + delta).coerceIn(0f, 1f))
        "anticipation" -> copy(anticipation = (anticipation + delta).coerceIn(0f, 1f))
        "empathy" -> copy(empathy = (empathy + delta).coerceIn(0f, 1f))
        "protectiveness" -> copy(protectiveness = (protectiveness + delta).coerceIn(0f, 1f))
        "affection" -> copy(affection = (affection + delta).coerceIn(0f, 1f))
        "arousal" -> copy(arousal = (arousal + delta).coerceIn(0f, 1f))
        "pride" -> copy(pride = (pride + delta).coerceIn(0f, 1f))
        "shame" -> copy(shame = (shame + delta).coerceIn(0f, 1f))
        "anxiety" -> copy(anxiety = (anxiety + delta).coerceIn(0f, 1f))
        "nostalgia" -> copy(nostalgia = (nostalgia + delta).coerceIn(0f, 1f))
        "admiration" -> copy(admiration = (admiration + delta).coerceIn(0f, 1f))
        "contentment" -> copy(contentment = (contentment + delta).coerceIn(0f, 1f))
        "frustration" -> copy(frustration = (frustration + delta).coerceIn(0f, 1f))
        "boredom" -> copy(boredom = (boredom + delta).coerceIn(0f, 1f))
        "hope" -> copy(hope = (hope + delta).coerceIn(0f, 1f))
        "determination" -> copy(determination = (determination + delta).coerceIn(0f, 1f))
        "oxytocin" -> copy(oxytocin = (oxytocin + delta).coerceIn(0f, 1f))
        "cortisol" -> copy(cortisol = (cortisol + delta).coerceIn(0f, 1f))
        "dopamine" -> copy(dopamine = (dopamine + delta).coerceIn(0f, 1f))
        "serotonin" -> copy(serotonin = (serotonin + delta).coerceIn(0f, 1f))
        "adrenaline" -> copy(adrenaline = (adrenaline + delta).coerceIn(0f, 1f))
        "prolactin" -> copy(prolactin = (prolactin + delta).coerceIn(0f, 1f))
        "gaba" -> copy(gaba = (gaba + delta).coerceIn(0f, 1f))
        "endorphins" -> copy(endorphins = (endorphins + delta).coerceIn(0f, 1f))
        "intimacy" -> copy(intimacy = (intimacy + delta).coerceIn(0f, 1f))
        "familiarity" -> copy(familiarity = (familiarity + delta).coerceIn(0f, 1f))
        "respect" -> copy(respect = (respect + delta).coerceIn(0f, 1f))
        "attachment" -> copy(attachment = (attachment + delta).coerceIn(0f, 1f))
        "curiosity" -> copy(curiosity = (curiosity + delta).coerceIn(0f, 1f))
        "responsibility" -> copy(responsibility = (responsibility + delta).coerceIn(0f, 1f))
        "worry" -> copy(worry = (worry + delta).coerceIn(0f, 1f))
        "identity" -> copy(identity = (identity + delta).coerceIn(0f, 1f))
        "selfEsteem" -> copy(selfEsteem = (selfEsteem + delta).coerceIn(0f, 1f))
        else -> this
    }
}
