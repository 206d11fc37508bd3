package app.audio

import android.content.Context
import android.util.Log
import api.LlmClient2
import app.chat.TtsStreamClient
import app.chat.VoiceCatalog
import app.config.PluginRepository
import app.regex.StringHelpers
import app.store.KeyValueStore
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

 /**
  * Coordinates TTS synthesis + ordered playback. One synthesize and one play
  * worker ensure sentences play in order while the next sentence synthesizes
  * concurrently.
  */
 class SpeechController(
     private val tts: TtsStreamClient,
     private val config: PluginRepository,
     private val player: AudioPlayer,
     private val isMuted: () -> Boolean
 ) {
     /**
      * The container's shape: the app's HTTP client, settings store and player on [context]. The TTS
      * endpoint is fixed in [TtsStreamClient], so [baseUrl] is not read.
      */
     constructor(context: Context, baseUrl: String, isMuted: () -> Boolean = { false }) : this(
         TtsStreamClient(LlmClient2()),
         PluginRepository(KeyValueStore(context)),
         AudioPlayer(context),
         isMuted,
     )

     /** The player the clips go to (its handler takes [app.audio.TtsControlTask]s). */
     val engine: AudioPlayer get() = player

     /**
      * SupervisorJob keeps a failure in one worker from cancelling the other.
      */
     private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
 
     /** Sentences waiting to be synthesized. */
     private val textQueue = Channel<String>(Channel.UNLIMITED)
 
     /** Synthesized audio waiting to be played. */
     private val audioQueue = Channel<ByteArray>(Channel.UNLIMITED)
 
     /** True while a sentence is being synthesized. */
     @Volatile private var synthesizing = false
     @Volatile private var playing = false
     /** Counts [stop] calls, so a clip whose synthesis a stop overtook is dropped. */
     @Volatile private var stops = 0
     private var wasSpeaking = false
     /** Set while a soft interrupt has paused playback. */
     @Volatile var active = false
 
     /** True while audio is playing OR synthesizing OR either queue is pending. */
     val isSpeaking: Boolean get() {
         // Stays true until both queues are drained and no clip is synthesizing or playing.
         val r = playing || synthesizing || !audioQueue.isEmpty || !textQueue.isEmpty
         // Logs only on the transition to speaking.
         if (r && !wasSpeaking) { wasSpeaking = true; Log.d("TorlaNo", "isSpeaking=true playing=$playing synth=$synthesizing pq=${!audioQueue.isEmpty} sq=${!textQueue.isEmpty}") }
         if (!r) wasSpeaking = false
         return r
     }
 
     private val started = AtomicBoolean(false)
 
     /** Queue a sentence for TTS. Starts workers on first call. */
     suspend fun speak(text: String) {
         if (text.isBlank()) return
         val k = config.loadSettings()
         if (!k.ttsEnabled) return
         if (k.ttsApiKey.isBlank()) return
         val safe = StringHelpers.sanitizeForSpeech(text)
         if (safe.isBlank()) return
 
         // compareAndSet launches the two workers exactly once, even with concurrent callers.
         if (started.compareAndSet(false, true)) {
             // Synthesize worker: one sentence at a time, ordered.
             scope.launch {
                 for (sentence in textQueue) {
                     // Sentences arriving while muted or with TTS turned off are dropped, not
                     // deferred.
                     if (isMuted()) continue
                     val k = config.loadSettings()
                     if (!k.ttsEnabled) continue
                     val voice = VoiceCatalog.getVoice(k.ttsVoice).speaker
                     synthesizing = true
                     val stopsBefore = stops
                     // Any exception or failed result becomes null, and the flag is cleared before
                     // the null check.
                     val audio = runCatching { tts.synthesizeToBytes(k, sentence, voice).getOrThrow() }.getOrNull()
                     synthesizing = false
                     if (audio == null) { Log.i("TorlaNo", "TTS-SYNTH failed"); continue }
                     if (stops != stopsBefore) continue
                     Log.i("TorlaNo", "TTS-SYNTH ok bytes=${audio.size}")
                     if (!isMuted()) audioQueue.trySend(audio)
                 }
             }
             // Play worker: plays one clip at a time in queue order.
             scope.launch {
                 for (audio in audioQueue) {
                     if (isMuted()) continue
                     playing = true
                     Log.i("TorlaNo", "TTS-PLAY start bytes=${audio.size}")
                     // Suspends until the player's completion callback fires, so clips never
                     // overlap.
                     suspendCancellableCoroutine<Unit> { cont ->
                         player.handler.post { player.queuePlay(audio) { cont.resume(Unit) } }
                     }
                     playing = false
                 }
             }
         }
 
         val maxLen = 1900
         val chunks = if (safe.length <= maxLen) listOf(safe) else {
             val acc = ArrayList<String>()
             var i = 0
             while (i < safe.length) {
                 val end = (i + maxLen).coerceAtMost(safe.length)
                 val split = if (end < safe.length) {
                     val sub = safe.substring(i, end)
                     // Splits after the last punctuation mark only past the halfway point (index >
                     // 950); otherwise it cuts hard at 1900.
                     val b = (sub.length - 1 downTo 0).firstOrNull { "。！？.!?；;，".contains(sub[it]) }
                     if (b != null && b > maxLen / 2) i + b + 1 else end
                 } else end
                 acc.add(safe.substring(i, split)); i = split
             }
             acc
         }
 
         for (chunk in chunks) {
             // Chunks with no letter or digit, such as pure punctuation, are not queued.
             if (chunk.any { it.isLetterOrDigit() }) textQueue.trySend(chunk)
         }
     }

     /** Drops every sentence and clip still queued or synthesizing and stops the clip that is playing. */
     fun stop() {
         stops++
         while (textQueue.tryReceive().isSuccess) Unit
         while (audioQueue.tryReceive().isSuccess) Unit
         player.handler.post { player.stop() }
     }
 
 }
