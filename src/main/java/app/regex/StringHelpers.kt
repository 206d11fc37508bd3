package app.regex

/**
 * Text helpers shared across the app. Only the speech member stands here so far (other areas call
 * isBlank, containsText, maskMiddle ... on the same object).
 */
object StringHelpers {
    /**
     * The reply text as it should be spoken: markdown markers removed, by the same rules as
     * app.hotspot.ui.stripMarkdown (HotspotPanelKt.kt), which is not in the build yet; once it is,
     * this should call it instead.
     */
    @JvmStatic
    fun sanitizeForSpeech(text: String): String {
        var cleaned = text.replace(Regex("\\*\\*([^*]+?)\\*\\*"), "$1")
        cleaned = cleaned.replace(Regex("(?<![\\w\\u4e00-\\u9fff])\\*([^*]+?)\\*(?![\\w\\u4e00-\\u9fff])"), "$1")
        cleaned = cleaned.replace("`", "")
        cleaned = cleaned.replace(Regex("(?<![\\w\\u4e00-\\u9fff])_([^_]+?)_(?![\\w\\u4e00-\\u9fff])"), "$1")
        cleaned = cleaned.replace(Regex("~~([^~]+?)~~"), "$1")
        cleaned = cleaned.replace(Regex("(?m)^>\\s*"), "")
        cleaned = cleaned.replace(Regex("(?m)^[#>\\-]+\\s+"), "")
        cleaned = cleaned.replace(Regex("(?<![\\w\\u4e00-\\u9fff])[*_~#](?![\\w\\u4e00-\\u9fff])"), "")
        return cleaned.trim()
    }
}
