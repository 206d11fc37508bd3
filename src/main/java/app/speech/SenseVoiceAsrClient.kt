/*
 * Detects utterances in 16 kHz mono 16-bit PCM pushed in from outside and turns each into text.
 * feedPcm runs an RMS energy gate under `lock` and buffers chunks from the first loud one. It cuts
 * the utterance on 700 ms of quiet, 8 s of wall time or a 640000-byte backlog, and hands the
 * joined bytes to a background coroutine. transcribe uses the cached sherpa-onnx recognizer when
 * the model directory and tokens file exist and mode is not "server"; otherwise it posts a WAV to
 * the HTTP endpoint. Text reaches the partial and final flows and onResult, and failures reach
 * errorFlow. beginSession must run first, since feedPcm and finishSession do nothing while
 * `running` is false.
 */
package app.speech

import android.content.res.AssetManager
import android.util.Log
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * SenseVoice 识别客户端。
 * - 默认使用 sherpa-onnx 本机离线模型；离线模型不可用或模式为 server 时回退 HTTP 服务。
 */
class SenseVoiceAsrClient(
    private val settingsProvider: () -> Map<String, String>,
    private val assetManager: AssetManager? = null,
    private val onResult: (String) -> Unit = {},
) : SpeechRecognizer {
    // Lenient parsing lets a loosely formed server body still yield its "text" field.
    private val json =
        Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
    // SupervisorJob keeps one failed transcription from cancelling the others, and the IO
    // dispatcher hosts the blocking HTTP call and native decode.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // The 90 s read timeout leaves the server time to transcribe up to 20 s of audio before
    // replying.
    private val httpClient =
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

    private val _partialText = MutableStateFlow("")
    override val partialTextFlow: StateFlow<String> = _partialText.asStateFlow()

    private val _finalText = MutableStateFlow<String?>(null)
    override val finalTextFlow: StateFlow<String?> = _finalText.asStateFlow()

    private val _errorText = MutableStateFlow<String?>(null)
    override val errorFlow: StateFlow<String?> = _errorText.asStateFlow()

    /** 本客户端不录音；PCM 由外部写入缓冲。 */
    override val isRecording: Boolean
        get() = false

    /** VAD 缓冲：最多 640000 字节（约 20s）。 */
    private val lock = Any()
    // This field and the three below are read and written only while holding `lock`.
    private val pcmChunks = ArrayList<ByteArray>()
    private var bufferedBytes = 0
    private var speechActive = false
    private var silenceMs = 0
    private var speechStartMs = 0L
    @Volatile
    private var running = false
    // close increments this, so every job launched earlier sees a different value when it finishes
    // and drops its result.
    private val generation = AtomicLong(0L)

    // Reread from the settings on every access, so an edited endpoint applies to the next request.
    private val endpoint: String
        get() = settingsProvider()["endpoint"].orEmpty().trim()

    // Kept apart from `lock`, so a long offline decode never blocks feedPcm from buffering audio.
    private val recognizerLock = Any()

    @Volatile
    private var recognizer: OfflineRecognizer? = null

    @Volatile
    private var recognizerKey = ""

    // Only sets an error, never clears one. It does so when neither a usable model directory plus
    // tokens file nor an endpoint is configured.
    override suspend fun checkConfig(baseUrl: String) {
        val s = settingsProvider()
        val modelDir = s["modelDir"].orEmpty().trim()
        val tokens = s["tokens"].orEmpty().trim()
        val hasOffline =
            modelDir.isNotBlank() &&
                tokens.isNotBlank() &&
                File(modelDir).isDirectory &&
                File(tokens).isFile
        if (!hasOffline && endpoint.isBlank()) {
            _errorText.value = "SenseVoice 服务地址未配置"
        }
    }

    // Clears the buffer and the three flows. Arming `running` is what lets feedPcm start accepting
    // audio.
    override fun beginSession(baseUrl: String) {
        synchronized(lock) {
            pcmChunks.clear()
            bufferedBytes = 0
            speechActive = false
            silenceMs = 0
            speechStartMs = 0L
            running = true
        }
        _partialText.value = ""
        _finalText.value = null
        _errorText.value = null
    }

    override fun feedPcm(pcm: ByteArray) {
        if (pcm.isEmpty()) return
        // Two bytes per sample at 16000 samples per second: a 3200-byte chunk gives 1600 samples
        // and 100 ms. Integer division drops any remainder.
        val durationMs = pcm.size / 2 * 1000 / 16000
        var rms = 0.0
        if (pcm.size / 2 > 0) {
            var i = 0
            while (i + 1 < pcm.size) {
                // Rebuilds each little-endian signed sample: the low byte is masked to stay
                // unsigned, and the high byte keeps its sign.
                val s = (((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xff)).toShort()).toDouble()
                rms += s * s
                i += 2
            }
            // Dividing by 32768 scales the RMS to 0..1, so the thresholds below are fractions of
            // full scale.
            rms = kotlin.math.sqrt(rms / (pcm.size / 2)) / 32768.0
        }
        // Only a chunk at or above 0.018 starts speech. Once speech is active, a chunk between
        // 0.010 and 0.018 resets the silence count without adding to it, which keeps brief dips
        // from ending the utterance.
        val speechThreshold = 0.018f
        val silenceThreshold = 0.010f
        var toTranscribe: ByteArray? = null
        synchronized(lock) {
            // A non-local return from inside the inline synchronized block exits feedPcm.
            if (!running) return
            if (rms.toFloat() >= speechThreshold) {
                if (!speechActive) speechStartMs = System.currentTimeMillis()
                speechActive = true
                silenceMs = 0
            }
            if (speechActive) {
                // Chunks before the first loud one are never kept, so the utterance begins at the
                // chunk that crossed the speech threshold.
                pcmChunks.add(pcm)
                bufferedBytes += pcm.size
                if (rms.toFloat() < silenceThreshold) silenceMs += durationMs else silenceMs = 0
                val endBySilence = silenceMs >= 700
                // Measured by the clock from the first loud chunk, not from buffered audio length.
                val endByDuration = System.currentTimeMillis() - speechStartMs >= 8000L
                // 640000 bytes is 20 s at 32000 bytes per second; it trips first only when audio
                // arrives faster than real time.
                val endByBacklog = bufferedBytes >= 640_000
                if (endByBacklog || endByDuration || endBySilence) {
                    toTranscribe = drainBuffer()
                    speechActive = false
                    silenceMs = 0
                    speechStartMs = 0L
                }
            }
        }
        toTranscribe?.let { wav ->
            val gen = generation.get()
            scope.launch {
                try {
                    val text = transcribe(wav).trim()
                    if (gen != generation.get()) return@launch
                    // An empty result clears any earlier error and leaves the final text
                    // untouched.
                    if (text.isBlank()) {
                        Log.d("TorlaNo", "SenseVoice empty utterance ignored")
                        _errorText.value = null
                        return@launch
                    }
                    _partialText.value = text
                    _finalText.value = text
                    onResult(text)
                } catch (e: Exception) {
                    if (gen != generation.get()) return@launch
                    val msg = "SenseVoice 识别失败：${e.message ?: "网络异常"}"
                    Log.e("TorlaNo", msg, e)
                    _errorText.value = msg
                }
            }
        }
    }

    override fun finishSession() {
        val wav =
            synchronized(lock) {
                // A second call, or a call with no session, returns here, so the buffered tail is
                // flushed at most once per session.
                if (!running) return
                running = false
                val w = drainBuffer()
                speechActive = false
                silenceMs = 0
                w
            }
        // No coroutine is started for an empty buffer.
        if (wav.isEmpty()) return
        val gen = generation.get()
        scope.launch {
            try {
                val text = transcribe(wav).trim()
                if (gen != generation.get()) return@launch
                if (text.isBlank()) {
                    Log.d("TorlaNo", "SenseVoice empty utterance ignored")
                    _errorText.value = null
                    return@launch
                }
                _partialText.value = text
                _finalText.value = text
                onResult(text)
            } catch (e: Exception) {
                if (gen != generation.get()) return@launch
                val msg = "SenseVoice 识别失败：${e.message ?: "网络异常"}"
                Log.e("TorlaNo", msg, e)
                _errorText.value = msg
            }
        }
    }

    // Drops buffered audio and the partial text but leaves `running`, the final text and the error
    // as they are, so feeding can continue.
    override fun resetSession() {
        synchronized(lock) {
            pcmChunks.clear()
            bufferedBytes = 0
            speechActive = false
            silenceMs = 0
            speechStartMs = 0L
        }
        _partialText.value = ""
    }

    // Caller must hold `lock`. Joins the chunks in arrival order into one array and empties the
    // buffer; returns a zero-length array when nothing is buffered.
    private fun drainBuffer(): ByteArray {
        if (bufferedBytes == 0) return ByteArray(0)
        val all = ByteArray(bufferedBytes)
        var off = 0
        for (chunk in pcmChunks) {
            chunk.copyInto(all, off)
            off += chunk.size
        }
        pcmChunks.clear()
        bufferedBytes = 0
        return all
    }

    override fun clearFinalText() {
        _finalText.value = null
    }

    override fun clearError() {
        _errorText.value = null
    }

    // Bumping the generation first means in-flight jobs discard their results. Taking
    // recognizerLock waits for any offline decode in progress before the recognizer is released.
    override fun close() {
        generation.incrementAndGet()
        synchronized(lock) {
            pcmChunks.clear()
            bufferedBytes = 0
            speechActive = false
            silenceMs = 0
            running = false
        }
        synchronized(recognizerLock) {
            recognizer?.release()
            recognizer = null
            recognizerKey = ""
        }
        _finalText.value = null
        _errorText.value = null
    }

    private fun transcribe(wavBytes: ByteArray): String {
        val s = settingsProvider()
        // A blank or missing language becomes "auto", and tags are kept only when keepTags is
        // exactly "1".
        val lang = s["language"]?.takeIf { it.isNotBlank() } ?: "auto"
        val keepTags = s["keepTags"] == "1"
        val modelDir = s["modelDir"].orEmpty().trim()
        val tokens = s["tokens"].orEmpty().trim()
        val offlineMode = s["mode"].orEmpty().trim()
        val offlineReady =
            modelDir.isNotBlank() &&
                tokens.isNotBlank() &&
                File(modelDir).isDirectory &&
                File(tokens).isFile
        val preferOffline = offlineReady && offlineMode != "server"

        // Only the three native-loading errors fall back to HTTP. Any other throwable from the
        // offline path propagates to the launching coroutine.
        if (preferOffline) {
            try {
                return recognizeOffline(wavBytes, modelDir, tokens, lang, keepTags)
            } catch (e: UnsatisfiedLinkError) {
                android.util.Log.w(TAG, "离线语音包未安装，回退服务端识别", e)
            } catch (e: NoClassDefFoundError) {
                android.util.Log.w(TAG, "离线语音包类缺失，回退服务端识别", e)
            } catch (e: ExceptionInInitializerError) {
                android.util.Log.w(TAG, "离线语音包初始化失败，回退服务端识别", e)
            }
        }

        val base = endpoint
        if (base.isBlank()) throw IOException("未配置 SenseVoice 服务地址")

        // 16kHz 单声道 16 位 PCM 前加 44 字节 WAV 头
        val pcmLength = wavBytes.size
        val wav = ByteArray(pcmLength + 44)
        writeAscii(wav, 0, "RIFF")
        // The RIFF size is the file size minus 8: 32000 PCM bytes give 32036 here and a 32044-byte
        // file.
        writeInt32LE(wav, 4, pcmLength + 36)
        writeAscii(wav, 8, "WAVE")
        writeAscii(wav, 12, "fmt ")
        // These fields are the fmt chunk size 16, format 1 (PCM) and 1 channel. Then come 16000
        // Hz, byte rate 32000 (16000 × 2), block align 2 and 16 bits per sample.
        writeInt32LE(wav, 16, 16)
        writeInt16LE(wav, 20, 1)
        writeInt16LE(wav, 22, 1)
        writeInt32LE(wav, 24, 16000)
        writeInt32LE(wav, 28, 32000)
        writeInt16LE(wav, 32, 2)
        writeInt16LE(wav, 34, 16)
        writeAscii(wav, 36, "data")
        writeInt32LE(wav, 40, pcmLength)
        wavBytes.copyInto(wav, 44)

        // The path is appended unless already present. A trailing slash is trimmed first, so a
        // base ending in "/" does not produce a double slash.
        val target =
            if (base.endsWith("/v1/audio/transcriptions")) {
                base
            } else {
                base.trimEnd('/') + "/v1/audio/transcriptions"
            }

        val bodyMultipart =
            MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    "torlano-16k.wav",
                    wav.toRequestBody("audio/wav".toMediaType()),
                )
                .addFormDataPart("response_format", "json")
                .addFormDataPart("language", lang)
                .build()

        val request = Request.Builder().url(target).post(bodyMultipart).build()
        httpClient.newCall(request).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // Any non-2xx status becomes an IOException carrying the code and at most 120
                // characters of the body.
                throw IOException("HTTP ${resp.code} ${raw.take(120)}")
            }
            // If the body is not JSON or has no "text", the whole trimmed body is used as the
            // transcript; a blank "text" is an empty utterance.
            var text =
                runCatching {
                    val root = json.parseToJsonElement(raw).jsonObject
                    // A "text" field holding JSON null also yields null here, so it too falls back
                    // to the raw body.
                    root["text"]?.jsonPrimitive?.contentOrNull
                }.getOrNull() ?: raw.trim()
            // If any cough, sneeze, cry or breath tag appears, every tag is kept. Otherwise, with
            // keepTags off, all <|...|> tags go: "<|en|><|NEUTRAL|>hello" becomes "hello".
            if (!keepTags && !Pattern.compile(
                    "<\\|(cough|sneeze|cry|breath)\\|>",
                    Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE,
                ).matcher(text).find()
            ) {
                text =
                    text
                        .replace(Pattern.compile("<\\|[^|>]+\\|>").toRegex(), "")
                        .trim()
            }
            return text
        }
    }

    private fun recognizeOffline(
        wavBytes: ByteArray,
        modelDir: String,
        tokens: String,
        lang: String,
        keepTags: Boolean,
    ): String {
        // keepTags is left out of the key because it only affects post-processing. Changing the
        // directory, tokens or language rebuilds the recognizer and releases the old one.
        val key = "$modelDir|$tokens|$lang"
        // The lock is held through the whole decode, so concurrent utterances are recognized one
        // at a time and close cannot release the recognizer mid-decode.
        return synchronized(recognizerLock) {
        val existing = recognizer
        val rec =
                if (existing != null && recognizerKey == key) {
                    existing
                } else {
                    existing?.release()
                    // The model file name is fixed: the directory must contain model.int8.onnx.
                    val modelFile = File(modelDir, "model.int8.onnx")
                    val senseVoice =
                        OfflineSenseVoiceModelConfig(
                            model = modelFile.absolutePath,
                            language = lang,
                            useInverseTextNormalization = true,
                        )
                    val modelConfig =
                        OfflineModelConfig(
                            senseVoice = senseVoice,
                            tokens = tokens,
                            numThreads = 2,
                            debug = false,
                            provider = "cpu",
                        )
                    val config =
                        OfflineRecognizerConfig(
                            featConfig = FeatureConfig(sampleRate = 16_000, featureDim = 80),
                            modelConfig = modelConfig,
                        )
                    OfflineRecognizer(assetManager = assetManager, config = config).also {
                        recognizer = it
                        recognizerKey = key
                    }
                }
        val samples =
            FloatArray(wavBytes.size / 2) { i ->
                val lo = wavBytes[2 * i].toInt() and 0xff
                val hi = wavBytes[2 * i + 1].toInt()
                ((hi shl 8) or lo).toShort() / 32768f
            }
        val stream = rec.createStream()
        try {
            stream.acceptWaveform(samples, 16_000)
            rec.decode(stream)
            val result = rec.getResult(stream)
            var text = result.text.trim()
            val event = result.event.trim()
            // Mirrors the HTTP path: a cough, sneeze, cry or breath event forces the tags onto the
            // text even when keepTags is off.
            val onlyMeaningful =
                event.contains("Cough", ignoreCase = true) ||
                    event.contains("Sneeze", ignoreCase = true) ||
                    event.contains("Cry", ignoreCase = true) ||
                    event.contains("Breath", ignoreCase = true)
            if (keepTags || onlyMeaningful) {
                val tags =
                    buildString {
                        // This shadows the `lang` parameter; the tag carries the language the
                        // model reports, not the one requested.
                        val lang = result.lang.trim()
                        val emotion = result.emotion.trim()
                        // Tags are prefixed in the order language, emotion, event, and blank
                        // fields are skipped.
                        if (lang.isNotBlank()) append("<|").append(lang).append("|>")
                        if (emotion.isNotBlank()) append("<|").append(emotion).append("|>")
                        if (event.isNotBlank()) append("<|").append(event).append("|>")
                    }
                text = tags + text
            }
            text
        } finally {
            stream.release()
        }
        }
    }

    companion object {
        private const val TAG = "SenseVoiceAsrClient"

        /**
         * Writes the low byte first, as the little-endian WAV header needs.
         */
        private fun writeInt32LE(b: ByteArray, offset: Int, v: Int) {
            b[offset] = (v and 0xff).toByte()
            b[offset + 1] = (v ushr 8 and 0xff).toByte()
            b[offset + 2] = (v ushr 16 and 0xff).toByte()
            b[offset + 3] = (v ushr 24 and 0xff).toByte()
        }

        private fun writeInt16LE(b: ByteArray, offset: Int, v: Int) {
            b[offset] = (v and 0xff).toByte()
            b[offset + 1] = (v ushr 8 and 0xff).toByte()
        }

        /**
         * Each character is truncated to one byte, so only ASCII text such as chunk IDs is written
         * correctly.
         */
        private fun writeAscii(b: ByteArray, offset: Int, s: String) {
            for (i in s.indices) {
                b[offset + i] = s[i].code.toByte()
            }
        }
    }
}
