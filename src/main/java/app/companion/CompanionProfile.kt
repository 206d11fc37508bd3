package app.companion

/** The companion's persona: the name it answers to and its persona prompt. */
data class CompanionProfile(val name: String, val persona: String)
