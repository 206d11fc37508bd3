/*
 * Scores an EmotionState against fixed per-emotion baselines and tags text with categories by
 * keyword. Each scorer subtracts a baseline from each field and keeps the largest excess.
 * trimToLimit keeps the episode list bounded.
 */
package emotion

/**
 * Order matters, because matchingCategories reports names in this order. Keywords match as
 * lowercase substrings, so a short one such as 穷 also matches inside longer words.
 */
val categories: List<Pair<String, List<String>>> = listOf(
    Pair("健康不适", listOf("生病", "发烧", "咳嗽", "疼", "难受", "失眠", "睡不着")),
    Pair("工作负荷", listOf("加班", "任务", "项目", "工作", "赶工", "活太多")),
    Pair("人际冲突", listOf("吵架", "争执", "冲突", "冷战", "误会", "被骂")),
    Pair("关系问题", listOf("分手", "失恋", "感情", "对象", "喜欢", "不爱", "离开")),
    Pair("家庭关系", listOf("家人", "父母", "爸妈", "家庭", "孩子")),
    Pair("截止日期", listOf("ddl", "deadline", "截止", "交稿", "论文", "考试", "作业")),
    Pair("经济压力", listOf("没钱", "工资", "账单", "经济", "穷", "花钱")),
    Pair("孤独", listOf("孤独", "孤单", "寂寞", "没人懂", "一个人")),
    Pair("自我否定", listOf("失败", "没用", "不行", "自责", "对不起", "丢人")),
)

/** Returns the emotion that rises furthest above its baseline, or "平静" when none exceeds it by 0.1. */
fun dominantEmotion(state: EmotionState): String {
    // On a tie, maxByOrNull keeps the earlier pair. Example: joy 0.55 gives 0.15 and sadness 0.2
    // gives 0.12, so 喜悦 wins.
    val top = listOf(
        Pair("喜悦", state.joy - 0.4f),
        Pair("悲伤", state.sadness - 0.08f),
        Pair("愤怒", state.anger - 0.04f),
        Pair("恐惧", state.fear - 0.1f),
        Pair("焦虑", state.anxiety - 0.12f),
        Pair("孤独", state.loneliness - 0.1f),
        Pair("愧疚", state.guilt - 0.04f),
        Pair("受挫", state.frustration - 0.08f),
        Pair("爱", state.love - 0.38f),
        Pair("思念", state.longing - 0.1f),
        Pair("感激", state.gratitude - 0.25f),
        Pair("期待", state.anticipation - 0.55f),
        Pair("羞耻", state.shame - 0.04f),
    ).maxByOrNull { it.second }
    return if (top != null && top.second >= 0.1f) top.first else "平静"
}

/**
 * This can be negative: with every field at zero, the largest excess is -0.04.
 */
fun negativeLevel(emotion: EmotionState): Float = listOf(
    emotion.sadness - 0.08f,
    emotion.anxiety - 0.12f,
    emotion.anger - 0.04f,
    emotion.fear - 0.1f,
    emotion.shame - 0.04f,
    emotion.frustration - 0.08f,
    emotion.loneliness - 0.1f,
    emotion.guilt - 0.04f,
).maxOrNull() ?: 0f

/**
 * Calm, trust and pride count here, but dominantEmotion never reports them, so high calm raises
 * this level while dominantEmotion may still return 平静.
 */
fun positiveLevel(emotion: EmotionState): Float = listOf(
    emotion.joy - 0.4f,
    emotion.gratitude - 0.25f,
    emotion.anticipation - 0.55f,
    emotion.calm - 0.62f,
    emotion.love - 0.38f,
    emotion.trust - 0.62f,
    emotion.pride - 0.22f,
).maxOrNull() ?: 0f

/** Caps the list at 80 entries. */
fun trimToLimit(list: List<EmotionalEpisode>): List<EmotionalEpisode> =
    if (list.size > 80)
        /**
         * Ranks by strength, then accessCount, then lastSeenAt. It keeps the top 80, then restores
         * creation order, so 81 entries lose the lowest-ranked one.
         */
        list.sortedWith(
            compareByDescending<EmotionalEpisode> { it.strength }
                .thenByDescending { it.accessCount }
                .thenByDescending { it.lastSeenAt }
        )
            .take(80)
            .sortedBy { it.createdAt }
    else list

/** Finds categories whose keywords appear in the text. */
fun matchingCategories(text: String): ArrayList<String> {
    val normalized = text.lowercase()
    // Both sides are lowercased, so "DDL" in the text matches "ddl". Each category appears at most
    // once.
    val matches = categories.filter { category ->
        category.second.any { keyword -> normalized.contains(keyword.lowercase(), false) }
    }
    return ArrayList(matches.map { it.first })
}
