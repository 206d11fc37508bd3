/*
 * Holds one music track's metadata, including its url, cover and integer duration.
 */
package app.agent

internal data class MusicItem(val title: String, val artist: String, val album: String, val url: String, val cover: String, val duration: Int)
