/*
 * Drives MainActivity through the first-run wizard under Robolectric and checks what each path
 * leaves in KeyValueStore, in PlatformStub and on screen. The compose rule finds nodes by their
 * visible Chinese labels. StubServers start before every test. The helpers toAccountPage and
 * sendCode walk the wizard to its account page and then fetch the SMS code PlatformStub recorded
 * for a phone, so tests call them in that order. Registration, a wrong code, an existing-account
 * login, an empty phone, the 2D avatar choice and the WeChat deep link each get a test, and the
 * shell counts as reached once a 对话 node exists.
 */
package app.onboarding

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.settings.WeChatAuthAction
import app.store.KeyValueStore
import com.torlano.app.MainActivity
import com.torlano.app.WaspApplication
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.PlatformStub
import stubs.StubServers

/** The first-run wizard and the logins, from MainActivity on a fresh install, against PlatformStub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class OnboardingTest {
    /**
     * The empty rule hosts no content of its own; each test launches MainActivity through
     * ActivityScenario, and the rule then finds the compose content that activity sets.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so each read builds a fresh KeyValueStore over the application context and
     * assertions see what the app has persisted at that moment.
     */
    private val store get() = KeyValueStore(ApplicationProvider.getApplicationContext<Context>())

    /**
     * Runs before every test, so the platform calls the app makes during onboarding get answers.
     */
    @Before fun up() = StubServers.start()

    /**
     * fetchSemanticsNodes returns an empty list instead of throwing when nothing matches, so this
     * can be polled inside waitUntil and also asserted false.
     */
    private fun onShell() = rule.onAllNodesWithText("对话").fetchSemanticsNodes().isNotEmpty()

    /** Pages 0-3 with their defaults: "继续" four times. */
    private fun toAccountPage() {
        // Each click leaves one page; the assertion after the loop fails at once if the account
        // page is not the fifth.
        repeat(4) { rule.onNodeWithText("继续").performClick() }
        rule.onNodeWithText("创建账号").assertIsDisplayed()
    }

    /** On the account page: the phone, then "获取验证码"; returns the code the platform sent. */
    private fun sendCode(phone: String): String {
        rule.onNodeWithText("手机号").performTextInput(phone)
        rule.onNodeWithText("获取验证码").performClick()
        // The code is recorded only after the app's asynchronous request reaches PlatformStub, so
        // this polls for up to 10 s; getValue below cannot miss because the wait ends only once
        // the key exists, and waitUntil throws on timeout.
        rule.waitUntil(10_000) { PlatformStub.smsCodes[phone] != null }
        return PlatformStub.smsCodes.getValue(phone)
    }

    @Test
    fun theWizardWalkedToTheEndRegistersAndLandsOnTheShell() {
        val phone = "13800000001"
        ActivityScenario.launch(MainActivity::class.java).use {
            // Replacement rather than input, so the prefilled default name is swapped out instead
            // of appended to; the next line checks the field now shows exactly 星河.
            rule.onNodeWithText("自定义名称").performTextReplacement("星河")
            rule.onNodeWithText("星河").assertIsDisplayed()
            rule.onNodeWithText("继续").performClick()
            rule.onNodeWithText("你希望我怎么称呼你").performTextInput("阿杰")
            // Three more pages with their defaults, four clicks in all, as in toAccountPage.
            repeat(3) { rule.onNodeWithText("继续").performClick() }
            val code = sendCode(phone)
            rule.onNodeWithText("验证码").performTextInput(code)
            rule.onNodeWithText("登录密码").performTextInput("secret123")
            rule.onNodeWithText("开始使用").performClick()
            // Registration goes through the platform before the shell appears, hence the longer 15
            // s wait.
            rule.waitUntil(15_000) { onShell() }
            assertTrue(store.getBoolean("onboarding_done"))
            assertEquals("星河", store.get("app_name"))
            assertEquals("阿杰", store.get("user_call_name"))
            // The password the platform holds for the new account is the one typed on the account
            // page.
            assertEquals("secret123", PlatformStub.accounts.getValue(phone).password)
            // The wizard's answers as memory lines, and the default plugins the platform offers.
            val container = ApplicationProvider.getApplicationContext<WaspApplication>().container
            // loadMemories suspends, so it runs in runBlocking; only lines tagged with the source
            // "onboarding" count here.
            val lines = runBlocking { container.behaviorTracker.loadMemories() }.filter { it.source == "onboarding" }
            assertTrue(lines.size >= 10 && lines.any { "阿杰" in it.text })
            // container::isInstalled serves as the predicate over the plugin ids.
            assertTrue(listOf("memory", "weather", "voice", "location").all(container::isInstalled))
            // 情感大脑, installed with memory, reads on in the market.
            rule.onNodeWithText("插件").performClick()
            // Waits until the market shows exactly one scrollable list and at least one switch, so
            // onNode(hasScrollAction()) below matches a single node instead of failing on several.
            rule.waitUntil(10_000) { rule.onAllNodes(hasScrollAction()).fetchSemanticsNodes().size == 1 && rule.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
            // Scrolls the list until the 情感大脑 item is composed, since a lazy item off screen has
            // no node to assert on.
            rule.onNode(hasScrollAction()).performScrollToNode(hasText("情感大脑"))
            // Picks the switch among the descendants of the node carrying that text.
            rule.onNode(isToggleable() and hasAnyAncestor(hasText("情感大脑"))).assertIsOn()
        }
    }

    @Test
    fun choosingThe2dAvatarShowsItsPageOnTheVoiceScreen() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            repeat(3) { rule.onNodeWithText("继续").performClick() }
            // performScrollTo first, because the option can lie below the visible area and a click
            // needs it on screen.
            rule.onNodeWithText("2D 数字人").performScrollTo().performClick()
            rule.onNodeWithText("继续").performClick()
            // sendCode types the phone and requests the code, and its result is typed straight
            // into the code field.
            rule.onNodeWithText("验证码").performTextInput(sendCode("13800000004"))
            rule.onNodeWithText("登录密码").performTextInput("secret123")
            rule.onNodeWithText("开始使用").performClick()
            var page: String? = null
            // Each attempt reads the view tree on the main thread, finds the first WebView and
            // takes the URL Robolectric's shadow last saw loaded; the wait ends once a URL is
            // found.
            rule.waitUntil(15_000) { scenario.onActivity { a -> page = webView(a.window.decorView)?.let { shadowOf(it).lastLoadedUrl } }; page != null }
            // The page the platform's airi_companion entry names (the stand-in's).
            assertEquals("https://acme.example/live2d/index.html", page)
        }
    }

    /**
     * Depth-first search that returns the view itself if it is a WebView and otherwise tries each
     * child of a ViewGroup in order, stopping at the first hit; a non-WebView leaf gives null.
     */
    private fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test
    fun aWrongSmsCodeIsRefused() {
        val phone = "13800000002"
        ActivityScenario.launch(MainActivity::class.java).use {
            toAccountPage()
            val code = sendCode(phone)
            // Enters whichever of two fixed codes differs from the one sent, so the code is wrong
            // even when the platform happened to send 123456.
            rule.onNodeWithText("验证码").performTextInput(if (code == "123456") "654321" else "123456")
            rule.onNodeWithText("登录密码").performTextInput("secret123")
            rule.onNodeWithText("开始使用").performClick()
            // Substring match, so the error can sit inside a longer message.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("验证码错误", substring = true).fetchSemanticsNodes().isNotEmpty() }
            assertFalse(store.getBoolean("onboarding_done"))
            assertFalse(onShell())
            // A refused code must not create the account on the platform either.
            assertFalse(PlatformStub.accounts.containsKey(phone))
        }
    }

    @Test
    fun anExistingAccountLogsInWithItsPassword() {
        val phone = "13800000003"
        // The account exists with a name and password before launch, so the login path has
        // something to find.
        PlatformStub.account(phone, "老用户", "pass1234")
        ActivityScenario.launch(MainActivity::class.java).use {
            toAccountPage()
            // Switches the account page from registration to password login.
            rule.onNodeWithText("已有账号？直接登录").performClick()
            rule.onNodeWithText("手机号").performTextInput(phone)
            rule.onNodeWithText("登录密码").performTextInput("pass1234")
            rule.onNodeWithText("登录").performClick()
            rule.waitUntil(15_000) { onShell() }
            assertTrue(store.getBoolean("onboarding_done"))
            // The user name shown afterwards comes from the platform's account, not from the
            // wizard.
            assertEquals("老用户", store.get("user_name"))
            assertEquals(PlatformStub.tokenFor(phone), store.get("platform_token"))
        }
    }

    @Test
    fun anEmptyPhoneIsRefusedWithTheCodesMessage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            toAccountPage()
            // Submits with the phone field left empty.
            rule.onNodeWithText("开始使用").performClick()
            rule.onNodeWithText("请输入 11 位手机号").assertIsDisplayed()
            assertFalse(store.getBoolean("onboarding_done"))
        }
    }

    @Test
    fun theWeChatDeepLinkLogsInOnlyForTheSignInTheAppOpened() {
        // Used both as the context for the deep-link Intents and to reach the container.
        val app = ApplicationProvider.getApplicationContext<WaspApplication>()
        // Another app fires the link with a code it got itself, with no state the app gave out.
        val forged = follow("https://acme.example/wechat/authorize?redirect=acmeapp%3A%2F%2Fwechat")
        var opened: String? = null
        // Delivers the forged callback as ACTION_VIEW data, the way an outside app's link reaches
        // MainActivity.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, forged).setClass(app, MainActivity::class.java)).use { scenario ->
            val end = System.currentTimeMillis() + 3_000
            // For up to 3 s of real time, idles the main looper every 50 ms so any login work
            // posted there runs; the loop ends early only if a token appears.
            while (System.currentTimeMillis() < end && store.get("platform_token") == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
            // No token after the window means the forged link was ignored.
            assertEquals(null, store.get("platform_token"))
            // The sign-in page the app opens (WeChatAuthAction) redirects back with the account's code.
            scenario.onActivity { a ->
                runBlocking { WeChatAuthAction(app.container.memoryEngine, a, { error(it) }, mutableStateOf(true)) }
                // The shadow records the Intent the action started; its data is the sign-in page
                // URL.
                opened = shadowOf(a).nextStartedActivity.dataString
            }
        }
        // Following the sign-in page's redirect yields the genuine callback URI with its code.
        val back = follow(opened!!)
        assertEquals("wechat", back.host)
        // The !! fails the test if the redirect carries no code parameter.
        val code = back.getQueryParameter("code")!!
        // A second launch delivers the genuine callback as a deep link.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, back).setClass(app, MainActivity::class.java)).use {
            // The login ends on the main looper, which the compose rule's wait does not always run.
            rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
            assertEquals("微信登录成功", ShadowToast.getTextOfLatestToast())
            // The stored platform token equals the code the sign-in page returned.
            assertEquals(code, store.get("platform_token"))
        }
    }

    /**
     * Redirects are turned off so the 3xx response's Location header can be read and parsed rather
     * than followed.
     */
    private fun follow(page: String): Uri =
        (URL(page).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.let { Uri.parse(it.getHeaderField("Location")) }
}
