/*
 * Launches MainActivity with onboarding marked done and a day-long trial saved, then reaches the
 * companion page through the profile tab and the plugin market through their visible labels. setUp
 * seeds that state before every test, signIn creates a verified PlatformStub account and stores
 * its token, and openCompanionPage and switchOnCompanionPlugin are the two navigation paths the
 * tests combine. One test checks the page's install hint before the plugin is on and its controls
 * after. The other checks that skin and role packs cost bee coins, are refused when the account is
 * short, and change the voice screen.
 */
package app.settings

import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.hasParent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.api.TrialInfo
import com.torlano.app.MainActivity
import com.torlano.app.WaspApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.PlatformStub
import stubs.StubServers

/** The companion page (我的 → 设置 → AI 伴侣皮肤) from the start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class CompanionPageTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<WaspApplication>()
    /**
     * A getter, so the container is read from the application each time it is used.
     */
    private val container get() = app.container

    @Before fun setUp() {
        StubServers.start()
        // Marks the wizard as done so MainActivity opens straight on the shell.
        container.sessionStore.putBoolean("onboarding_done", true)
        // The state a successful trial start stores, and a platform sign-in.
        container.aiService.saveTrial(TrialInfo("trial_test", System.currentTimeMillis() + 86_400_000L, emptyMap()))
    }

    /**
     * Returns the created account so tests can set its beeCoins and read them back after a
     * purchase.
     */
    private fun signIn(phone: String) = PlatformStub.account(phone).also {
        it.verified = true
        container.sessionStore.putString("platform_token", PlatformStub.tokenFor(phone))
    }

    /**
     * Substring match that returns false instead of throwing when nothing matches, so it works
     * both in waits and in assertFalse.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String) = rule.waitUntil(10_000) { has(text) }

    private fun openCompanionPage() {
        rule.onNodeWithText("我的").performClick()
        // GATEWAY is the sign that the profile hub's home has loaded.
        waitForText("GATEWAY")
        // "设置" can match more than one node; the last one is scrolled to and opened.
        rule.onAllNodesWithText("设置").onLast().performScrollTo().performClick()
        // NAME marks that the settings page has loaded.
        waitForText("NAME")
    }

    /** The market's switch of the 「AI 伴侣皮肤」 plugin, turned on (the enable checks run as for a user). */
    private fun switchOnCompanionPlugin() {
        rule.onNodeWithText("插件").performClick()
        waitForText("天气")
        // Scrolls the lazy list by item key, since the companion item has no node until it is
        // composed.
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("companion")
        // The switch whose direct parent carries the plugin's title.
        rule.onNode(isToggleable() and hasParent(hasText("AI 伴侣皮肤", substring = true))).performClick()
        // Waits on the container's state rather than the UI, because enabling runs its checks
        // asynchronously.
        rule.waitUntil(10_000) { container.companionActive.value }
    }

    @Test
    fun thePageShowsTheInstallHintUntilThePluginIsOnThenTheSkinsAndRoles() {
        signIn("13800001601")
        ActivityScenario.launch(MainActivity::class.java).use {
            openCompanionPage()
            // performScrollTo fails when the node is missing, so this line also asserts that the
            // hint is shown.
            rule.onNodeWithText("请到 能力 → 插件市场 安装「AI 伴侣皮肤」").performScrollTo()
            assertFalse(has("启用伴侣皮肤"))

            switchOnCompanionPlugin()
            // Reopens the page after the plugin is on, so it is composed again with the plugin
            // active.
            openCompanionPage()
            rule.onNodeWithText("启用伴侣皮肤").performScrollTo()
            // A single node merging both texts: the role 小蜂 marked as active.
            rule.onNode(hasText("小蜂") and hasText("启用中")).performScrollTo()
            assertFalse(has("请到 能力 → 插件市场 安装「AI 伴侣皮肤」"))
        }
    }

    @Test
    fun packsAreBoughtOnlyWithEnoughCoinsAndThenShowOnThePageAndTheVoiceScreen() {
        // 100 coins is below the 600 a pack costs, so the first purchase must be refused.
        val account = signIn("13800001602").apply { beeCoins = 100.0 }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The voice screen starts with the orb and its phase line.
            waitForText("STANDBY · 待命")
            switchOnCompanionPlugin()
            openCompanionPage()
            rule.onNodeWithText("下载官方能量体包").performScrollTo().performClick()
            waitForText("需600蜂币购买")
            assertTrue(has("蜂币不足"))
            // The refusal deducts nothing.
            assertEquals(100.0, account.beeCoins, 0.0)
            assertTrue(container.companion.skins.value.isEmpty())

            account.beeCoins = 650.0
            rule.onNodeWithText("下载官方能量体包").performScrollTo().performClick()
            rule.waitUntil(10_000) { container.companion.skins.value.isNotEmpty() }
            waitForText("能量机甲")
            // 650 − 600 = 50 left after the purchase.
            assertEquals(50.0, account.beeCoins, 0.0)
            // The one bought skin becomes the active skin.
            assertEquals(container.companion.skins.value.single().id, container.companion.activeSkin.value)

            // The skin switch is off: the voice screen keeps the orb and its phase line.
            rule.onNodeWithText("对话").performClick()
            waitForText("STANDBY · 待命")
            // Switched on, the new skin's energy companion takes the orb's place: the phase line is gone.
            openCompanionPage()
            rule.onNodeWithText("启用伴侣皮肤").performScrollTo().performClick()
            // Waits for the manager's enabled flow instead of the switch, which updates
            // asynchronously.
            rule.waitUntil(10_000) { container.companion.enabled.value }
            rule.onNodeWithText("对话").performClick()
            // 按住说话 marks the voice screen as composed, so the missing phase line below is a real
            // absence.
            waitForText("按住说话")
            assertEquals("energy", container.companion.style.value)
            assertFalse(has("STANDBY · 待命"))

            // The official role pack the same way: bought, downloaded, imported and switched on.
            account.beeCoins = 600.0
            openCompanionPage()
            rule.onNodeWithText("下载官方小爱角色包").performScrollTo().performClick()
            waitForText("已导入角色「小爱」")
            rule.onNode(hasText("小爱") and hasText("启用中")).performScrollTo()
            assertEquals("小爱", container.companion.profile.value.name)
            assertEquals(0.0, account.beeCoins, 0.0)
        }
    }
}
