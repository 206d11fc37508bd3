/*
 * Turns Android Visualizer captures into levels between 0 and 1 for the player or the music
 * visualizer, depending on mode. Waveform bytes are unsigned 8-bit samples centred on 128, so
 * their RMS gives the volume. In mode 0 that volume goes to AudioPlayer.onVolume and FFT captures
 * are ignored. Otherwise FFT bins are grouped into 28 bands, and each band is scored against a
 * smoothed average and a decaying peak held in VisualizerState. Because that state carries over
 * between calls, each output depends on the captures before it.
 */
package app.audio

import android.media.audiofx.Visualizer
import android.util.Log
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Visualizer capture listener shared by the player and the music visualizer,
 * dispatching on [mode].
 *
 * @param mode 0=player (waveform volume to AudioPlayer.onVolume), otherwise VisualizerState (FFT spectrum + waveform volume)
 * @param target AudioPlayer for mode 0, VisualizerState otherwise
 */
internal class CaptureListener(
    private val mode: Int,
    private val target: Any
) : Visualizer.OnDataCaptureListener {

    // RMS level of the waveform: reported to the player in mode 0, to the visualizer state otherwise
    override fun onWaveFormDataCapture(v: Visualizer, waveform: ByteArray, samplingRate: Int) {
        when (mode) {
            0 -> {
                if (waveform.isEmpty()) return
                var sumSquares = 0.0
                for (sample in waveform) {
                    // Masking the byte and subtracting 128 turns 0x80 into 0, 0xFF into 127 and
                    // 0x00 into -128.
                    val value = (sample.toInt() and 0xFF) - 128
                    sumSquares += value * value
                }
                // Dividing by 128 scales a full-swing signal to about 1, and the clamp keeps the
                // level within 0 to 1.
                val rms = sqrt(sumSquares / waveform.size) / 128.0
                val level = (rms.toFloat()).coerceIn(0f, 1f)
                (target as AudioPlayer).onVolume.invoke(level)
            }
            else -> {
                if (waveform.isEmpty()) return
                var sum = 0.0
                for (b in waveform) {
                    val s = (b.toInt() and 0xFF) - 128
                    sum += (s * s).toDouble()
                }
                val rms = sqrt(sum / waveform.size) / 128.0
                (target as VisualizerState).volumeState.value = rms.toFloat().coerceIn(0f, 1f)
            }
        }
    }

    override fun onFftDataCapture(v: Visualizer, fft: ByteArray, samplingRate: Int) {
        if (mode == 0) return
        val state = target as VisualizerState

        val raw = fft
        // The FFT bytes are real and imaginary pairs, so n is the number of bins; the loops start
        // at bin 1 and skip the first pair.
        val n = raw.size / 2
        val frequencyCount = 28 // 12 low bands + 16 higher bands = 28 bands

        // Per-band excitement = sqrt of the level normalized between its running average and peak
        val mags = if (n < 2) {
            // With fewer than two bins every band is 0 and none of the smoothing state changes.
            List(frequencyCount) { 0f }
        } else {
            val acc = FloatArray(frequencyCount)
            val cnt = IntArray(frequencyCount)
            for (bin in 1 until n) {
                val re = raw[bin * 2].toInt()
                val im = raw[bin * 2 + 1].toInt()
                // Adding 1 keeps a zero magnitude at 0 dB; for example re=3 and im=4 give
                // magnitude 5, and 20·log10(6) is about 15.6.
                val db = 20.0 * log10(sqrt((re * re + im * im).toDouble()).toFloat() + 1.0)
                val r = db.toFloat()
                // Bins 1 to 31 map linearly onto bands 0 to 11, so bin 31 gives 30·12/31 = 11.
                // Higher bins map logarithmically: the first gives band 12, and the last gives
                // log10(100)/2 = 1, which clamps to 27.
                val band = if (bin < 32) {
                    ((bin - 1) * 12 / 31).coerceIn(0, 11)          // bass+low: bands 0-11
                } else {
                    val binVal = log10(1.0 + (bin - 32).toDouble() / maxOf(1, n - 33) * 99) / 2.0
                    (12 + (binVal.coerceIn(0.0, 1.0) * 16).toInt()).coerceIn(12, 27) // mid+sparkle: bands 12-27
                }
                acc[band] += r; cnt[band]++
            }
            val avgDb = FloatArray(frequencyCount) { if (cnt[it] > 0) acc[it] / cnt[it] else 0f }

            // Count saturated bins in the lowest twentieth of the spectrum
            state.frameIndex = 0; state.lastIndex = 0
            // Only bins below n/20 are counted (bins 1 to 24 when n is 512), and a bin counts as
            // saturated when either component is at least 124.
            for (bin in 1 until n) {
                val re = raw[bin * 2].toInt(); val im = raw[bin * 2 + 1].toInt()
                if (kotlin.math.abs(re) < 124) kotlin.math.abs(im)
                if (bin < n / 20) { state.lastIndex++
                    if (kotlin.math.abs(re) >= 124 || kotlin.math.abs(im) >= 124) state.frameIndex++ }
            }

            var globalAvg = 0f
            var validBands = 0
            for (i in 0 until 28) {
                if (cnt[i] > 0) {
                    globalAvg += acc[i] / cnt[i]; validBands++
                }
            }
            if (validBands > 0) globalAvg /= validBands
            // The volume moves 8% toward each frame's average. The peak decays 10% per frame but
            // never drops below volume+2, so peakRange is at least 2.
            state.volume = state.volume * 0.92f + globalAvg * 0.08f
            state.peak = maxOf(state.peak * 0.9f, maxOf(globalAvg, state.volume + 2f))
            val peakRange = state.peak - state.volume
            val globalExcitement = ((globalAvg - state.volume) / peakRange).coerceIn(0f, 1f)

            val result = FloatArray(frequencyCount) { i ->
                val avg = avgDb[i]
                state.spectrumPrev[i] = state.spectrumPrev[i] * 0.95f + avg * 0.05f
                state.spectrumBuffer[i] = maxOf(state.spectrumBuffer[i] * 0.88f, maxOf(avg, state.spectrumPrev[i] + 2f))
                // A floor of 1 keeps the division finite when the band's peak and average meet.
                val range = (state.spectrumBuffer[i] - state.spectrumPrev[i]).coerceAtLeast(1f)
                var excitement = ((avg - state.spectrumPrev[i]) / range).coerceIn(0f, 1f)
                // A band below 55% of the global average borrows 80% of the global excitement.
                if (avg < globalAvg * 0.55f) excitement = maxOf(excitement, globalExcitement * 0.8f)
                (0.08f + sqrt(excitement.toDouble()) * 0.92f).toFloat().coerceIn(0f, 1f)
            }
            result.toList()
        }

        state.captureIndex++
        if (state.captureIndex % 60 == 0) {
            val maxV = mags.maxOrNull() ?: 0f
            val headText = mags.take(6).joinToString { String.format("%.2f", it) }
            val tailText = mags.takeLast(6).joinToString { String.format("%.2f", it) }
            Log.d("TorlaNo", "music spectrum #${state.captureIndex} lowSat=${state.frameIndex}/${state.lastIndex} head=[$headText] tail=[$tailText] max=${String.format("%.2f", maxV)}")
        }
        state.bandsState.value = mags
    }
}
