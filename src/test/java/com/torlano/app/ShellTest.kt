/*
 * Drives MainActivity under Robolectric to check navigation in the shell. After onboarding, the
 * bottom bar switches among four tabs. Tabs the app opens by itself, through a search turn or a
 * refused plugin enable, still show their own screen when picked. A fresh install shows the
 * onboarding wizard with no bar. Each screen is told apart by a heading text found only on it.
 */
package com.torlano.app

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.assistant.SignedInStart
import app.store.KeyValueStore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class ShellTest {
    /**
     * The rule owns no activity: ActivityScenario launches MainActivity, and the rule finds its
     * composition.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun afterOnboardingTheBottomBarOpensEachTab() {
        StubServers.start()
        // Without this flag the app starts in the wizard, as the last test shows.
        KeyValueStore(ApplicationProvider.getApplicationContext<Context>()).putBoolean("onboarding_done", true)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("按住说话").assertIsDisplayed()
            // The last pair goes back to 对话, so the way back to the start tab is checked too.
            for ((tab, screen) in listOf("大屏" to "BIGSCREEN · AI 输出 / 热点看板", "插件" to "插件市场", "我的" to "PROFILE · 账户舱", "对话" to "按住说话")) {
                rule.onNodeWithText(tab).performClick()
                rule.onNodeWithText(screen).assertIsDisplayed()
            }
        }
    }

    /** A search turn opens 大屏 by itself and a gated enable opens 我的: each tab still shows its own screen. */
    @Test
    fun aTabShowsItsOwnScreenAfterTheAutomaticAndTheGatedNavigation() {
        SignedInStart.prepare()
        ActivityScenario.launch(MainActivity::class.java).use {
            SignedInStart.awaitTools(rule)
            // A video_search turn is expected to open 大屏 with no tap on the bar.
            SignedInStart.turn(rule, "video_search query=猫")
            rule.onNodeWithText("BIGSCREEN · AI 输出 / 热点看板").assertIsDisplayed()
            rule.onNodeWithText("对话").performClick()
            rule.onNodeWithText("按住说话").assertIsDisplayed()

            // No trial: the enable gate opens the settings tab of 我的.
            rule.onNodeWithText("插件").performClick()
            // The plugin list fills in asynchronously, so the test waits until some switch exists
            // before scrolling.
            rule.waitUntil(10_000) { rule.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasScrollAction()).performScrollToNode(hasText("情感大脑"))
            rule.onNode(isToggleable() and hasAnyAncestor(hasText("情感大脑"))).performClick()
            // With no trial, the gate lands on the settings tab of 我的 instead of enabling the
            // plugin.
            rule.onNodeWithText("试用与授权").assertExists()
            // After the gated jump, picking 插件 must show the market again rather than the settings
            // page.
            rule.onNodeWithText("插件").performClick()
            rule.onNodeWithText("插件市场").assertIsDisplayed()
        }
    }

    @Test
    fun aFreshInstallStartsWithTheOnboardingWizard() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("给我起个名字").assertIsDisplayed()
            // While onboarding, the bottom bar is absent.
            rule.onNodeWithText("对话").assertDoesNotExist()
        }
    }
}
