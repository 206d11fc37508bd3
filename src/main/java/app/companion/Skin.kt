package app.companion

/** A companion skin: its id (also the PNG file name under the skins folder), label, type ("orb", "armor") and image file name. */
data class Skin(val id: String, val label: String, val type: String, val image: String)
