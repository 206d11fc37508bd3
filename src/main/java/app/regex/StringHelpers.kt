package app.regex

import app.hotspot.ui.stripMarkdown

/**
 * Text helpers shared across the app. Only the speech member stands here so far (other areas call
 * isBlank, containsText, maskMiddle ... on the same object).
 */
object StringHelpers {
    /** The reply text as it should be spoken: the big screen's markdown markers removed. */
    @JvmStatic
    fun sanitizeForSpeech(text: String): String = stripMarkdown(text)
}
