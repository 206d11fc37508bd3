package app.status

import app.assistant.AssistantPhase
import app.voice.OrbConfig

/**
 * The companion orb's look for each phase: its resting pulse (amplitude; the voice swells it
 * further), how fast it turns (speed), and its far/near colours. The near colour is the one OrbCanvasDrawer gives the
 * same phase.
 */
fun statusPalette(phase: AssistantPhase): OrbConfig = when (phase) {
    AssistantPhase.Speaking, AssistantPhase.Responding ->
        OrbConfig(0.2f, 0.9f, intArrayOf(20, 80, 20), intArrayOf(124, 255, 79))
    AssistantPhase.Listening, AssistantPhase.Calibrating ->
        OrbConfig(0.1f, 0.6f, intArrayOf(10, 40, 110), intArrayOf(55, 160, 255))
    AssistantPhase.Recognizing ->
        OrbConfig(0.15f, 0.8f, intArrayOf(30, 80, 110), intArrayOf(143, 227, 255))
    AssistantPhase.Thinking ->
        OrbConfig(0.1f, 1.2f, intArrayOf(50, 20, 100), intArrayOf(176, 108, 255))
    AssistantPhase.Error ->
        OrbConfig(0f, 0.3f, intArrayOf(80, 10, 10), intArrayOf(200, 20, 20))
    AssistantPhase.Notifying ->
        OrbConfig(0.1f, 0.7f, intArrayOf(90, 60, 10), intArrayOf(255, 200, 50))
    AssistantPhase.Idle, AssistantPhase.Unavailable ->
        OrbConfig(0f, 0.35f, intArrayOf(20, 60, 90), intArrayOf(159, 247, 255))
}
