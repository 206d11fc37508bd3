/*
 * Holds one trending entry's title, tag, heat text and link, all as strings.
 */
package app.assistant

data class HotspotItem(
    val title: String,
    val tag: String,
    val heat: String,
    val url: String
)
