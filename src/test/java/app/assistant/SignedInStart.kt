package app.assistant

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import app.agent.AgentController
import app.data.chat.ChatRole
import app.plugin.PluginManager
import app.store.KeyValueStore
import com.torlano.app.WaspApplication
import kotlinx.coroutines.runBlocking
import stubs.PlatformStub
import stubs.StubServers

/**
 * The state a user who finished onboarding, signed in and passed real-name verification leaves,
 * with the LLM settings pointing at the stand-in: written before MainActivity starts.
 */
object SignedInStart {
    private const val PHONE = "13800000011"

    val container: PluginManager get() = ApplicationProvider.getApplicationContext<WaspApplication>().container

    fun prepare() {
        StubServers.start()
        val store = KeyValueStore(ApplicationProvider.getApplicationContext<Context>())
        store.putBoolean("onboarding_done", true)
        store.put("provider", "deepseek")
        store.put("api_key_deepseek", "sk-local")
        store.put("base_url", StubServers.localBaseUrl + "/v1")
        // The account on the platform, real-name verified there, signed in through the app.
        PlatformStub.account(PHONE).verified = true
        runBlocking { container.memoryEngine.loginWithPassword(PHONE, "secret123").getOrThrow() }
    }

    /** Waits until the default plugins, installed after onboarding, offer their tools to the agent. */
    fun awaitTools(rule: ComposeTestRule) = rule.waitUntil(15_000) {
        container.agentController.toolSpecs().map { it.function.name }
            .containsAll(listOf("music_search", "video_search", "get_weather", "web_search", "hotspot"))
    }

    /** Runs one turn for [text] and waits for its end; returns the reply shown in the chat. */
    fun turn(rule: ComposeTestRule, text: String): String {
        val agent: AgentController = container.agentController
        val before = agent.chat.store.messages.value.size
        runBlocking { agent.sendInput(text) }
        rule.waitUntil(20_000) {
            val messages = agent.chat.store.messages.value
            messages.size >= before + 2 && !agent.state.value.busy && !messages.last().streaming
        }
        return agent.chat.store.messages.value.last { it.role == ChatRole.ASSISTANT }.content
    }
}
