/*
 * Picks which of the offered workflow skills suit a user's intent text. The companion word tables
 * drive a fixed series of stages: an optional merge with the previous user message, a direct match
 * on skill names, a keyword match with related-skill expansion and a video/music tie-break, and
 * finally fallback rules for greetings, chat and tool verbs. wps_office is never returned.
 * isDocumentRequest feeds the fallback, so a document-generation request with no keyword hit gets
 * no skills.
 */
package app.assistant

class SkillRouter {

    /**
     * The cap applies only to direct name matches; keyword and fallback results are not limited.
     */
    val maxResults: Int = 5

    companion object {
        /**
         * Compared by exact equality with the normalized query, so "你好！" normalizes to "你好" and
         * matches.
         */
        val greetingWords: Set<String> = setOf(
            "你好", "您好", "在吗", "在么", "嗨", "早上好", "早安", "晚安",
            "谢谢", "多谢", "辛苦了", "哈哈", "嘿嘿", "好的", "好呀", "收到", "再见", "拜拜",
            "hi", "hello"
        )
        /**
         * Checked on word boundaries in the raw query, so "hi there" is a greeting but "this" is
         * not.
         */
        val helloWords: Set<String> = setOf("hi", "hello")

        /** 承接上文的指代/省略短语：命中且当前句短 → 借 recentUserMessage 拼接后再路由 */
        val followUpWords: List<String> = listOf(
            "那明天", "那今天", "那后天", "那呢", "那怎么办", "再来", "再查", "继续", "然后",
            "还有呢", "换一个", "多少钱", "多久", "什么时候", "为什么", "是吗", "对吧",
            "接下来", "后面"
        )

        /** 短句里出现这些动作词 → 当作新指令，不拼接上文 */
        val actionWords: List<String> = listOf(
            "帮我", "订", "买", "打开", "播放", "生成", "写", "发", "导航", "设置", "提醒"
        )

        /** 闲聊/情绪陪伴：不含下面的工具动作词时不选工具 */
        val emotionWords: List<String> = listOf(
            "心情", "觉得", "感觉", "累", "开心", "难过", "笑话", "聊聊", "你怎么看",
            "陪我", "安慰", "为什么", "怎么办", "是什么", "怎么样"
        )
        /** 含以下动作词时放行全部工具；含情绪词的句子也须同时含其中之一 */
        val toolWords: List<String> = listOf(
            "帮我", "打开", "播放", "搜索", "查一下", "查查", "记住", "回忆", "导航",
            "生成", "写", "发", "设置", "提醒", "买", "订", "下载", "安装",
            "拍照", "看看", "查看"
        )

        /**
         * 技能 → 路由关键词补充表，与技能自带的关键词合并使用。
         * 仅在 [selectSkills] 未按技能名直接命中时生效。
         */
        val skillKeywords: Map<String, List<String>> = mapOf(
            "get_current_time" to listOf("几点", "现在时间", "日期", "几号", "星期几", "周几"),
            "get_device_info"  to listOf("电量", "电池", "内存", "存储", "设备信息", "手机信息", "系统信息", "cpu"),
            "founder_core"     to listOf("创始人", "dr. chen", "陈明", "口令", "档案"),
            "remember"         to listOf("记住", "回忆", "记得", "上次", "我喜欢", "我的偏好", "我的习惯", "我是谁", "我叫"),
            "web_search"       to listOf("搜索", "搜一下", "查一下", "查查", "最新", "联网", "资料", "实时", "新闻", "百科"),
            "get_location"     to listOf("定位", "导航", "我在哪", "附近", "位置", "地址"),
            "music_search"     to listOf("音乐", "歌", "歌曲", "放歌", "听歌", "来一首", "播放"),
            "video_search"     to listOf("视频", "电影", "电视剧", "短片", "看视频", "播放"),
            "hotspot"          to listOf("热点", "热搜", "舆情", "新闻", "看板", "头条"),
            "qqmusic"          to listOf("qq音乐", "qqmusic", "歌单", "音乐"),
            "camera_observe"   to listOf("看看这是什么", "看看前面", "看看周围", "这是什么", "拍张照", "拍照", "识别一下", "摄像头", "我的眼睛"),
            "get_weather"      to listOf("天气", "气温", "下雨", "台风", "空气质量", "温度", "冷不冷", "热不热"),
            "mihome"           to listOf("米家", "智能家居", "空调", "灯", "扫地", "窗帘", "插座", "风扇", "加湿器"),
            "phone_control"    to listOf(
                "打开wps", "打开 wps", "打开应用", "打开设置", "打开微信", "打开抖音",
                "打开淘宝", "打开高德", "打开美团", "打开饿了么",
                "点击", "输入", "滑动", "操作手机", "微信", "抖音", "淘宝", "高德", "美团", "饿了么", "导航"
            )
        )

        /** 相关技能联动关系（用于辅助补充） */
        val skillRelations = mapOf(
            "get_weather" to listOf("get_location"),
            "music_search" to listOf("qqmusic"),
            "qqmusic" to listOf("music_search"),
            "hotspot" to listOf("web_search")
        )
    }

    /** A request to write a document (文档/Word/PPT/Excel, or WPS, with a generation word): the agent's work output. */
    fun isDocumentRequest(text: String): Boolean {
        // Matching uses substrings of the lowercased text. "写个word" is true, while "打开wps" is
        // false because it has no generation word.
        val query = text.trim().lowercase()
        val documentKeywords = listOf("文档", "word", "ppt", "excel", "表格", "演示文稿")
        val generationKeywords = listOf("生成", "写", "制作", "打包", "导出", "创建", "做个", "做一份")
        val hasDocumentKeyword = documentKeywords.any { query.contains(it) }
        val hasGenerationKeyword = generationKeywords.any { query.contains(it) }
        val hasWpsKeyword = query.contains("wps")
        return (hasDocumentKeyword && hasGenerationKeyword) ||
                (hasWpsKeyword && hasGenerationKeyword)
    }

    /** 基于意图文本选出相关技能；按技能名直接命中时最多取 [maxResults] 个 */
    fun selectSkills(
        rewrittenIntentText: String,
        recentUserMessage: String,
        workflowSkills: ArrayList<ToolSpecDraft>
    ): List<ToolSpecDraft> {
        val rawQuery = rewrittenIntentText.trim()
        if (rawQuery.isBlank()) return emptyList()

        // 短句不含动作词且以承接短语开头时，前面拼上最近一条用户消息
        var intentText = rawQuery
        // Trailing punctuation is dropped before the length and prefix checks. For example, with
        // the recent message "北京天气怎么样" and the current text "那明天呢？", the merged intent is "北京天气怎么样
        // 那明天呢？", which then matches get_weather through 天气.
        val shortQuery = rawQuery.trim().trimEnd('，', '。', '！', '？', ',', '.', '!', '?', ' ')
        if (shortQuery.length <= 16 &&
            actionWords.none { shortQuery.contains(it) } &&
            followUpWords.any { shortQuery.startsWith(it) } &&
            recentUserMessage.isNotBlank()
        ) {
            intentText = recentUserMessage.trim() + " " + rawQuery
        }

        val query = intentText.trim().lowercase()

        if (workflowSkills.isEmpty()) return emptyList()
        if (query.isBlank()) return emptyList()

        // 过滤：排除 wps_office 技能
        val filteredWfSkills = workflowSkills.filterNot { it.name == "wps_office" }
        if (filteredWfSkills.isEmpty()) return emptyList()

        // 步骤1：直接意图匹配 workflow 技能
        val intentWfSkills = filteredWfSkills.filter { query.contains(it.name.lowercase()) }
        // A name matches when the lowercased name appears anywhere in the query. Results keep
        // input order, and keyword routing is skipped.
        if (intentWfSkills.isNotEmpty()) return intentWfSkills.take(maxResults)

        // Computed from the merged query but consulted only at the fallback stage.
        val wpsGenerationIntent = isDocumentRequest(query)

        val factoryReferences = mutableSetOf<String>()
        for (skill in filteredWfSkills) {
            // Keywords combine the skill's own routingKeywords with this table's entry. Blank
            // keywords are ignored, and both sides are lowercased.
            val allKeywords = skill.routingKeywords.plus(skillKeywords[skill.name] ?: emptyList())
            if (allKeywords.any { keyword -> keyword.isNotBlank() && query.contains(keyword.lowercase()) }) {
                factoryReferences.add(skill.name)
            }
        }

        val relatedSkills = mutableSetOf<String>()
        // Expansion goes only one level, and a related skill is added only if it was offered.
        for (uri in factoryReferences) {
            skillRelations[uri]?.forEach { related ->
                if (filteredWfSkills.any { s -> s.name == related }) {
                    relatedSkills.add(related)
                }
            }
        }
        factoryReferences.addAll(relatedSkills)

        // "播放电影" hits both music_search and video_search through 播放. The query is a video request
        // and not a music request, so music_search and qqmusic are dropped, even when relation
        // expansion added them.
        val videoRequest = listOf("视频", "电影", "电视剧").any { query.contains(it) }
        val musicRequest = listOf("音乐", "歌").any { query.contains(it) }
        if (videoRequest && !musicRequest) {
            factoryReferences.remove("music_search")
            factoryReferences.remove("qqmusic")
        }
        if (musicRequest && !videoRequest) {
            factoryReferences.remove("video_search")
        }

        if (factoryReferences.isNotEmpty()) {
            // Returned in input order, with no cap.
            return filteredWfSkills.filter { skill -> factoryReferences.contains(skill.name) }
        }

        // 步骤4：通用兜底
        if (wpsGenerationIntent) return emptyList()

        // Whitespace and common punctuation are removed so the greeting check sees only the words.
        val normalized = query.replace(Regex("[\\s，。！？,.!?~～]"), "")
        if (normalized.length <= 12) {
            if (normalized in greetingWords) return emptyList()
            if (helloWords.any { kw ->
                    java.util.regex.Pattern.compile("\\b${java.util.regex.Pattern.quote(kw)}\\b")
                        .matcher(query).find()
                }) return emptyList()
        }
        // A chat or mood sentence without a tool verb, such as "今天好累", gets no tools.
        if (emotionWords.any { query.contains(it) } && toolWords.none { query.contains(it) }) return emptyList()
        // Any tool verb returns every offered skill except wps_office.
        if (toolWords.any { query.contains(it) }) return filteredWfSkills

        // No stage matched, so no tools are offered.
        return emptyList()
    }
}
