package app.voice

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import app.api.TrialInfo
import app.config.PluginRepository
import app.plugin.PluginManager
import app.store.KeyValueStore
import com.sun.net.httpserver.HttpExchange
import com.torlano.app.WaspApplication
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.StubRoute
import stubs.StubServers

/**
 * The Main screen as a user meets it after onboarding: the state a successful trial start stores,
 * the LLM settings pointed at the stand-in, the microphone allowed. The screen takes words only
 * from the recogniser: [say] plays one utterance into the microphone and the speech server hears it
 * as the given text.
 */
object MainScreenHarness {
    private val heard = ConcurrentLinkedQueue<String>()

    /** The speech server for these tests (in front of AsrStub): it hears what [say] queued, in order. */
    private val asr = StubRoute { ex: HttpExchange, _, path ->
        if (ex.requestMethod != "POST" || !path.endsWith("/v1/audio/transcriptions")) return@StubRoute false
        ex.requestBody.readBytes()
        StubServers.send(ex, 200, buildJsonObject { put("text", heard.poll() ?: "") }.toString())
        true
    }

    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun prepare(trial: Boolean = true): KeyValueStore {
        StubServers.start(asr)
        heard.clear()
        // The microphones of an earlier test's app go quiet and close.
        generation.incrementAndGet()
        val store = KeyValueStore(app)
        store.putBoolean("onboarding_done", true)
        store.put("provider", "deepseek")
        store.put("api_key_deepseek", "sk-stand-in")
        store.put("base_url", StubServers.localBaseUrl + "/v1")
        store.put("asr_endpoint", StubServers.localBaseUrl)
        if (trial) PluginRepository(store).saveTrial(TrialInfo("trial-token", System.currentTimeMillis() + 86_400_000L, emptyMap()))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Each microphone opened hears what say() queued: a loud second of tone, then silence.
        ShadowAudioRecord.setSourceProvider { record -> synchronized(mics) { mics.getOrPut(record) { Mic() } } }
        return store
    }

    val container: PluginManager get() = (app as WaspApplication).container

    /**
     * Waits until the screen listens: continuous listening is on and the one-time session reset
     * (autoListenStartTask, once the services are ready) has run, so it can't drop what is said.
     */
    @OptIn(ExperimentalTestApi::class)
    fun awaitListening(rule: ComposeTestRule) {
        rule.waitUntil(15_000) { container.micActive.value && _vsActive }
        rule.waitForIdle()
    }

    private val mics = java.util.WeakHashMap<android.media.AudioRecord, Mic>()
    private val said = java.util.concurrent.atomic.AtomicInteger()
    @Volatile private var saidAt = 0L
    private val generation = java.util.concurrent.atomic.AtomicInteger()

    /** The user says [text]: one utterance reaches the microphone and the speech server hears [text]. */
    fun say(text: String) {
        heard += text
        saidAt = System.currentTimeMillis()
        said.incrementAndGet()
    }

    private class Mic : ShadowAudioRecord.AudioRecordSource {
        var loudLeft = 0
        // A microphone whose first read comes just after say() (its thread was starting) hears it too.
        var played = said.get().let { if (System.currentTimeMillis() - saidAt < 1000) it - 1 else it }
        val gen = generation.get()
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            Thread.sleep(10)
            if (gen != generation.get()) return -1
            if (loudLeft == 0 && played < said.get()) { played++; loudLeft = 10 }
            for (i in 0 until sizeInBytes / 2) {
                val s = if (loudLeft > 0) (if (i % 16 < 8) 8000 else -8000) else 0
                audioData[offsetInBytes + 2 * i] = s.toByte()
                audioData[offsetInBytes + 2 * i + 1] = (s shr 8).toByte()
            }
            if (loudLeft > 0) loudLeft--
            return sizeInBytes
        }
    }
}
