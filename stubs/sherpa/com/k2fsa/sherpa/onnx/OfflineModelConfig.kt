// Compile-time stand-in for the sherpa-onnx Kotlin API (com.k2fsa.sherpa.onnx, Apache-2.0), which no
// registry serves: only the members the app calls. It answers as a device without the native library
// does (constructing the recogniser throws UnsatisfiedLinkError), so the app's own HTTP fallback runs.
package com.k2fsa.sherpa.onnx

data class OfflineModelConfig(
    var senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
    var numThreads: Int = 1,
    var debug: Boolean = false,
    var provider: String = "cpu",
    var tokens: String = "",
)
