package app.companion

/** A role in the companion's library: name and persona, with a theme colour (#RRGGBB) and a look ("" or a style key). */
data class Role(val id: String, val name: String, val persona: String, val theme: String, val style: String)
