package app.agent

/**
 * Holds one search result with its text, url, thumb, date and embed strings.
 */
internal data class SearchItem(val title: String, val text: String, val url: String, val thumb: String, val date: String, val embed: String) {
    // 仅含标题和链接
    constructor(title: String, url: String) : this(title, "", url, "", "", "")
}
