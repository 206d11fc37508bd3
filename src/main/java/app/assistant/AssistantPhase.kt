package app.assistant

/**
 * The assistant's phase, as the orb, the status chip and the Live2D page show it. The order is
 * fixed by the ordinals app/voice/OrbCanvasDrawer colours: 1 Speaking (green), 2 Listening (blue),
 * 4 Thinking (purple), 5 Error (red), 6 Notifying (gold), 7 Recognizing (light blue); the others
 * take the default colour.
 */
enum class AssistantPhase {
    Idle,
    Speaking,
    Listening,
    Unavailable,
    Thinking,
    Error,
    Notifying,
    Recognizing,
    Calibrating,
    Responding,
}
