package app.chat

/** The Doubao TTS speakers the app offers; the stored voice index points into [voices]. */
object VoiceCatalog {
    val voices: List<VoicePreset> = listOf(
        VoicePreset(0, "Vivi", "zh_female_vv_uranus_bigtts", "female", "通用"),
        VoicePreset(1, "小何", "zh_female_xiaohe_uranus_bigtts", "female", "通用"),
        VoicePreset(2, "云舟", "zh_male_m191_uranus_bigtts", "male", "通用"),
        VoicePreset(3, "小天", "zh_male_taocheng_uranus_bigtts", "male", "通用"),
    )

    /** An index outside the list gives the first voice. */
    fun getVoice(index: Int): VoicePreset = voices.getOrElse(index) { voices[0] }
}
