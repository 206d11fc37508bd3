/*
 * Holds orb amplitude, speed and low/high colour arrays. toString prints the array contents rather
 * than references.
 */
package app.voice

data class OrbConfig(
    val amplitude: Float,
    val speed: Float,
    val lowColors: IntArray,
    val highColors: IntArray,
) {
    override fun toString() = "OrbCfg(amp=$amplitude, spd=$speed, lo=${lowColors.contentToString()}, hi=${highColors.contentToString()})"
}
