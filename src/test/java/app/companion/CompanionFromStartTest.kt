package app.companion

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import app.voice.FromStart
import app.voice.FromStart.LlmGate
import app.voice.FromStart.container
import com.torlano.app.MainActivity
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServers

/** The voice screen's companion, from the start: MainActivity after onboarding with a started trial. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class CompanionFromStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = FromStart.prepare()

    @After fun tearDown() = FromStart.shutDown()

    private val labels = listOf("STANDBY \u00b7 \u5f85\u547d", "LISTENING \u00b7 \u503e\u542c", "THINKING", "RESPONDING \u00b7 \u56de\u5e94")

    /** The phase label under the orb, or null when none shows. */
    private fun label(): String? = labels.firstOrNull { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }

    private lateinit var scenario: ActivityScenario<MainActivity>

    /** The screen as drawn now (the orb animates, so Compose is never idle for captureToImage). */
    private fun shot(name: String): Bitmap {
        lateinit var bmp: Bitmap
        scenario.onActivity { a ->
            val view = a.window.decorView
            bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(android.graphics.Canvas(bmp))
        }
        File("target/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bmp
    }

    private fun purple(c: Int) = android.graphics.Color.red(c) > android.graphics.Color.green(c) + 40 && android.graphics.Color.blue(c) > android.graphics.Color.green(c) + 80
    private fun green(c: Int) = android.graphics.Color.green(c) > android.graphics.Color.red(c) + 60 && android.graphics.Color.green(c) > android.graphics.Color.blue(c) + 60

    /** Pixels of the orb's band (the upper half of the screen, below the title row) that [match]. */
    private fun Bitmap.count(match: (Int) -> Boolean): Int {
        var n = 0
        for (y in height / 8 until height / 2 step 2) for (x in 0 until width step 2) if (match(getPixel(x, y))) n++
        return n
    }

    @Test
    fun theOrbShowsAndFollowsThePhaseOfARunningTurn() {
        ActivityScenario.launch(MainActivity::class.java).use {
            scenario = it
            // Once listening has started (its start resets the agent's turn).
            rule.waitUntil(10_000) { label() == "LISTENING \u00b7 \u503e\u542c" }
            val idle = shot("orb-idle")
            assertTrue("the orb is drawn", idle.count { android.graphics.Color.blue(it) > 150 } > 100)
            LlmGate.hold(midway = true)
            container.scope.launch { container.controller.sendInput("你好") }
            // Waiting for the answer: the orb thinks, in purple.
            rule.waitUntil(10_000) { label() == "THINKING" }
            val thinking = shot("orb-thinking")
            assertTrue(thinking.count(::purple) > 300)
            assertEquals(0, thinking.count(::green))
            // The first words arrive: it responds, in green.
            LlmGate.release()
            rule.waitUntil(10_000) { label() == "RESPONDING \u00b7 \u56de\u5e94" }
            val speaking = shot("orb-speaking")
            assertTrue(speaking.count(::green) > 300)
            assertTrue(speaking.count(::purple) < 20)
            // The answer ends: back to standby (or listening).
            LlmGate.release()
            rule.waitUntil(10_000) { label() == "STANDBY \u00b7 \u5f85\u547d" || label() == "LISTENING \u00b7 \u503e\u542c" }
        }
    }

    private fun blue(c: Int) = android.graphics.Color.blue(c) > android.graphics.Color.green(c) + 60 && android.graphics.Color.blue(c) > android.graphics.Color.red(c) + 80

    @Test
    fun listeningShowsTheListeningLookUntilItEnds() {
        ActivityScenario.launch(MainActivity::class.java).use {
            scenario = it
            // Auto-listen with the microphone on: the companion listens, in blue.
            rule.waitUntil(10_000) { label() == "LISTENING \u00b7 \u503e\u542c" }
            assertTrue(shot("orb-listening").count(::blue) > 300)
            // Auto voice off: standby, without the listening blue.
            rule.onNode(isToggleable()).performClick()
            rule.waitUntil(10_000) { label() == "STANDBY \u00b7 \u5f85\u547d" }
            val idle = shot("orb-standby").count(::blue)
            // Holding the talk button listens again; letting it go returns to the idle look.
            val button = rule.onNodeWithContentDescription("语音：按住说话，松开回答")
            button.performTouchInput { down(center) }
            rule.waitUntil(10_000) { shot("orb-held").count(::blue) > idle + 300 }
            button.performTouchInput { up() }
            rule.waitUntil(10_000) { shot("orb-released").count(::blue) < idle + 50 }
        }
    }

    @Test
    fun theEnergySkinDrawsTheEnergyCompanion() {
        ActivityScenario.launch(MainActivity::class.java).use {
            scenario = it
            rule.waitUntil(10_000) { label() != null }
            runBlocking { container.settings.setStyle("energy") }
            rule.waitUntil(10_000) { label() == null }
            val bmp = shot("energy")
            // The artwork (companion_energy.jpg, dark navy at its edges) fills the screen behind the
            // glow orb; the orb's screen has no such colour there.
            val edge = bmp.getPixel(6, bmp.height * 2 / 5)
            assertEquals(0x0b.toFloat(), android.graphics.Color.red(edge).toFloat(), 8f)
            assertEquals(0x1a.toFloat(), android.graphics.Color.green(edge).toFloat(), 8f)
            assertEquals(0x31.toFloat(), android.graphics.Color.blue(edge).toFloat(), 8f)
        }
    }

    @Test
    fun anAvatarModelShowsTheLiveAvatar() {
        val model = StubServers.localBaseUrl + "/live2d/index.html"
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitUntil(10_000) { label() != null }
            container.avatarModel.value = model
            container.avatarEnabled.value = true
            rule.waitUntil(10_000) { label() == null }
            var web: WebView? = null
            scenario.onActivity { web = findWebView(it.window.decorView) }
            // The page the settings name is loaded (the app ships none); the orb and its label are gone.
            assertEquals(model, shadowOf(web!!).lastLoadedUrl)
        }
    }

    private fun findWebView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWebView(v.getChildAt(it)) }
        else -> null
    }
}
