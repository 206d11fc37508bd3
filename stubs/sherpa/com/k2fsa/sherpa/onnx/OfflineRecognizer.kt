// Compile-time stand-in for the sherpa-onnx Kotlin API (com.k2fsa.sherpa.onnx, Apache-2.0), which no
// registry serves: only the members the app calls. It answers as a device without the native library
// does (constructing the recogniser throws UnsatisfiedLinkError), so the app's own HTTP fallback runs.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

class OfflineRecognizer(
    assetManager: AssetManager? = null,
    config: OfflineRecognizerConfig,
) {
    init {
        // The real class loads libsherpa-onnx-jni.so here; this build has none.
        throw noNativeLibrary()
    }

    fun release() {}

    fun createStream(): OfflineStream = throw noNativeLibrary()

    fun decode(stream: OfflineStream): Unit = throw noNativeLibrary()

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = throw noNativeLibrary()
}

internal fun noNativeLibrary() = UnsatisfiedLinkError("no sherpa-onnx-jni in java.library.path")
