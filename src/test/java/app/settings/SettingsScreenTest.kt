/*
 * Drives the Settings screen in a launched main activity under Robolectric on a fixed phone-sized
 * screen. It checks three things: the trial card after a refused start, the wake-name save task,
 * and the clearing of an ended trial's keys. launchSettings starts the local servers and marks
 * onboarding done before launch. It then moves to Settings by clicking tab texts, waits for each
 * page's marker text and runs the test's block while the scenario is still open. The wake-name
 * test skips the UI and calls the save task directly.
 */
package app.settings

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.api.TrialInfo
import app.plugin.PluginManager
import app.store.KeyValueStore
import com.torlano.app.MainActivity
import com.torlano.app.WaspApplication
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.StubServers

/** The Settings screen from the start (我的 → 设置): the trial card against the platform stand-in, the wake name, the end of a trial. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class SettingsScreenTest {
    /**
     * An empty rule launches no activity. The tests launch MainActivity through ActivityScenario,
     * and the rule finds the nodes of whatever activity is then composed.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Built on the same application context the app uses, so values written here before launch are
     * what the activity reads, and values the app writes can be checked afterwards.
     */
    private val kv = KeyValueStore(app)
    /**
     * A getter rather than a stored value, so each read takes the container of the current
     * application instance.
     */
    private val container: PluginManager get() = (app as WaspApplication).container

    /**
     * Polls the semantics tree for up to five seconds until some node has the text. With substring
     * true the text may be part of a longer label. A timeout fails the test.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun launchSettings(block: () -> Unit) {
        StubServers.start()
        // Written before the launch, so the activity opens past onboarding.
        kv.putBoolean("onboarding_done", true)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("我的").performClick()
            // Clicking 设置 before the 我的 page has composed would find no node, so this waits for
            // one of that page's texts first.
            waitForText("GATEWAY")
            // performScrollTo brings the entry into view before the click, in case it sits below
            // the visible part of the screen.
            rule.onNodeWithText("设置").performScrollTo().performClick()
            waitForText("试用与授权")
            // The block runs inside use, so the activity is closed after the block returns or
            // throws.
            block()
        }
    }

    @Test
    fun theTrialStartRefusedByThePlatformIsShownByTheCard() = launchSettings {
        // The start request is refused. The card shows the refusal text and keeps its not-started
        // label, and neither the container nor the store records a trial.
        rule.onNodeWithText("开始试用").performClick()
        waitForText("试用需由平台开通", substring = true)
        rule.onNodeWithText("尚未开启试用").assertExists()
        assertFalse(container.isTrialActive())
        assertNull(kv.get("trial_expires_at"))
    }

    @Test
    fun theWakeNameIsTrimmedDefaultedWhenBlankAndCappedAt24() = runBlocking {
        // The wake-name dialog's save button (ChatScreenContent) runs WalletActionTask mode 2.
        val long = "小蜂".repeat(15)
        // Typed-to-saved cases: surrounding spaces are trimmed, an all-blank name falls back to
        // the fixed default, and a 30-character name (小蜂 fifteen times) is cut to its first 24
        // characters.
        for ((typed, saved) in listOf("  小蜂  " to "小蜂", "   " to "TorlaNo", long to long.take(24))) {
            val shown = mutableStateOf(true)
            val messages = mutableListOf<String>()
            // The task gets the typed text, the dialog's shown flag, the app name, a message sink
            // and this runBlocking scope. yield gives the single runBlocking thread to anything
            // the task started in that scope before the checks run.
            WalletActionTask(mutableStateOf(typed), shown, app, container.appName, { m: String -> messages += m }, this, container.aiService).invoke()
            yield()
            assertEquals(listOf("唤醒名字已改为「$saved」"), messages)
            assertFalse(shown.value)
            // The saved name must agree in all three places: the boot preferences file, the AI
            // service's live state and the key-value store.
            assertEquals(saved, app.getSharedPreferences("torlano_boot", Context.MODE_PRIVATE).getString("boot_name", null))
            assertEquals(saved, container.aiService.appName.value)
            assertEquals(saved, kv.get("app_name"))
        }
    }

    @Test
    fun theKeysAreClearedWhenTheTrialHasEnded() {
        // A trial the platform granted earlier (its keys stored with it) that has run out.
        StubServers.start()
        // The trial's expiry is one minute in the past, and it carries two keys of its own; the
        // end-of-trial path must remove both.
        container.aiService.saveTrial(TrialInfo("trial-old", System.currentTimeMillis() - 60_000, mapOf("deepseekKey" to "sk-trial", "voiceApiKey" to "vk-trial")))
        kv.putBoolean("onboarding_done", true)
        ActivityScenario.launch(MainActivity::class.java).use {
            // A press on the talk button (microphone allowed) goes through the trial check first.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            val talk = rule.onNodeWithContentDescription("语音：按住说话，松开回答")
            // Down and up are separate inputs with an idle wait between them, so the app sees a
            // hold and then a release rather than a tap.
            talk.performTouchInput { down(center) }
            rule.waitForIdle()
            talk.performTouchInput { up() }
            rule.waitForIdle()
            // Only the latest toast is read, so this text must be the last toast the press
            // produced.
            assertEquals("试用已结束，平台生产 KEY 已清除。请开通会员、完成认证，或在设置中配置自己的 Token", ShadowToast.getTextOfLatestToast())
            assertNull(kv.get("deepseekKey"))
            assertNull(kv.get("voiceApiKey"))
            // The trial token is removed along with both keys.
            assertNull(kv.get("trial_token"))
            rule.onNodeWithText("我的").performClick()
            waitForText("GATEWAY")
            rule.onNodeWithText("设置").performScrollTo().performClick()
            waitForText("试用已结束 · 平台生产 KEY 已清除")
        }
    }
}
