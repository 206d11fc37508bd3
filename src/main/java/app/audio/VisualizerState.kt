package app.audio

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * What [CaptureListener] keeps between frames of the music visualiser: the published level and 28
 * bands, and the running averages and peaks it normalises them with.
 */
class VisualizerState {
    val volumeState = MutableStateFlow(0f)
    val bandsState = MutableStateFlow<List<Float>>(emptyList())
    var volume = 0f
    var peak = 0f
    val spectrumPrev = FloatArray(28)
    val spectrumBuffer = FloatArray(28)
    var frameIndex = 0
    var lastIndex = 0
    var captureIndex = 0
}
