package app.voice

/** The voice screen's handle on the TTS clip that is playing (pause, resume, stop): the player itself. */
typealias TtsPlaybackControls = app.audio.AudioPlayer
