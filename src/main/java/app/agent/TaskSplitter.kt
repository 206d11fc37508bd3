/*
 * Roughly decides whether a Chinese request holds one task or several, and splits it into action
 * clauses. It does this with regexes for sequence words, action verbs and app names.
 */
package app.agent

internal object TaskSplitter {
    /**
     * 并 and 再 count only when a verb-like word follows them, so the sequence match is not set off
     * by any character.
     */
    private val sequenceWords = Regex("(?:然后|接着|之后|最后|并且|同时|并(?=打开|用|去|点|搜|找|发|订|买|播放|查|叫|导航)|再(?=帮|给|去|用|打开|在|点|搜|找|发|订|买|播放|查|叫))")
    private val actionVerbs = Regex("(?:导航|打开|进入|启动|使用|用|点(?!什么)|下单|购买|买|搜索|搜|查找|查一下|查|找|播放|刷|滑动|点赞|评论|加购|提交|发消息|发送|打电话|拨打|预约|预订|订|叫车|设置|控制)")
    private val appNames = Regex("(?:美团|饿了么|高德|百度地图|微信|支付宝|淘宝|拼多多|抖音|小红书|QQ|京东|12306|地图|外卖|咖啡|滴滴|携程|去哪儿)")
    /**
     * 粗判 utterance 是否为单个任务；未启用时返回 false。
     * 识别出 ≥2 条含动作动词的子句，或多个动词与连接词/应用名同现时，返回 false。
     */
    fun isSingleTask(text: String, enabled: Boolean): Boolean {
        if (!enabled) return false
        val t = text.trim()
        // Trimmed text shorter than six characters is always treated as a single task.
        if (t.length < 6) return true
        val segments = t.split(clauseSeparator)
        val clauseCount = segments.count { it.isNotBlank() && actionVerbs.containsMatchIn(it) }
        if (clauseCount >= 2) return false
        val verbCount = actionVerbs.findAll(t).count()
        // For example, 打开微信然后搜索 has one segment, but 然后 plus the two verbs 打开 and 搜索 make it
        // several tasks.
        if (sequenceWords.findAll(t).count() > 0 && verbCount >= 2) return false
        if (verbCount >= 2 && appNames.containsMatchIn(t)) return false
        return true
    }

    /** 按连接词和标点拆分，只保留含动作动词的子句 */
    fun splitActionClauses(text: String): List<String> = text.trim()
        .replace(sequenceWords, "|").split(Regex("""[|，,；;。\n\r]+"""))
        .map { it.trim() }
        .filter { it.isNotBlank() && actionVerbs.containsMatchIn(it) }

    private val clauseSeparator = Regex("""[，,；;。\n\r]+""")
}
