package app.voice

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.api.TrialInfo
import app.config.PluginRepository
import app.plugin.PluginManager
import app.store.KeyValueStore
import com.torlano.app.WaspApplication
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Shadows.shadowOf
import stubs.LlmStub
import stubs.StubRoute
import stubs.StubServers

/**
 * The state the app has after onboarding and a started trial (the state a successful trial start
 * stores), with the LLM and ASR settings pointing at the stand-ins and the microphone permission
 * granted; the microphone reads [Mic].
 */
object FromStart {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val container: PluginManager get() = (app as WaspApplication).container

    private var gated = false

    fun prepare() {
        if (gated) StubServers.start() else StubServers.start(LlmGate).also { gated = true }
        Mic.install()
        val store = KeyValueStore(app)
        store.putBoolean("onboarding_done", true)
        store.put("provider", "deepseek")
        store.put("api_key", "sk-local")
        store.put("api_key_deepseek", "sk-local")
        store.put("base_url", StubServers.localBaseUrl + "/v1")
        store.put("asr_endpoint", StubServers.localBaseUrl)
        PluginRepository(store).saveTrial(TrialInfo("trial-token", System.currentTimeMillis() + 86_400_000L, emptyMap()))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Ends what the test's app still runs after its activity (as the process would end): a request
     * left held, the recogniser and its microphone, the agent's and the container's coroutines.
     */
    fun shutDown() {
        LlmGate.reset()
        runCatching { container.recognizer.value.close() }
        Mic.unplug()
        runCatching { container.controller.scope.cancel() }
        container.scope.cancel()
    }

    /** The last user text of each request the LLM stand-in received. */
    fun userTurns(): List<String> = LlmStub.requests.map { req ->
        req["messages"]!!.jsonArray.last { it.jsonObject["role"]?.jsonPrimitive?.contentOrNull == "user" }
            .jsonObject["content"]?.jsonPrimitive?.contentOrNull.orEmpty()
    }

    /**
     * Holds the next chat request: [hold] makes it wait for [release] before its answer starts; with
     * [midway] the answer's first words are sent at that release and the rest at the next one.
     * Without a hold, the LLM stand-in answers.
     */
    object LlmGate : StubRoute {
        private val steps = java.util.concurrent.ConcurrentLinkedQueue<CountDownLatch>()
        @Volatile private var midway = false
        @Volatile private var held = false

        fun hold(midway: Boolean = false) {
            this.midway = midway
            steps.clear()
            repeat(if (midway) 2 else 1) { steps += CountDownLatch(1) }
            held = true
        }

        fun release() { steps.firstOrNull { it.count > 0 }?.countDown() }

        fun reset() { held = false; steps.forEach { it.countDown() } }

        override fun handle(ex: com.sun.net.httpserver.HttpExchange, host: String, path: String): Boolean {
            if (!held || !path.endsWith("/chat/completions")) return false
            held = false
            val (start, mid) = steps.toList().let { it[0] to it.getOrNull(1) }
            start.await(30, TimeUnit.SECONDS)
            if (mid == null) return false
            StubServers.body(ex)
            StubServers.startStream(ex)
            StubServers.sse(ex, """{"choices":[{"index":0,"delta":{"role":"assistant","content":"好的，"},"finish_reason":null}]}""")
            mid.await(30, TimeUnit.SECONDS)
            StubServers.sse(ex, """{"choices":[{"index":0,"delta":{"content":"说完了。"},"finish_reason":null}]}""")
            StubServers.sse(ex, """{"choices":[{"index":0,"delta":{},"finish_reason":"stop"}]}""")
            StubServers.sse(ex, "[DONE]")
            return true
        }
    }
}
