package com.torlano.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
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
import app.api.TrialInfo
import app.plugin.PluginManager
import app.store.KeyValueStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.PlatformStub
import stubs.StubServers

/** The Panel tab from the start: the platform's plugins, the enable gate, settings, Mi Home binding, uninstall. */
@RunWith(RobolectricTestRunner::class)
class PluginMarketTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val kv = KeyValueStore(app)
    private val container: PluginManager get() = (app as WaspApplication).container

    /** The uninstall's spoken line and the tool syncs run on the container's scope: end them with the test. */
    @After fun endContainerJobs() = container.scope.cancel()

    /** A platform account signed in on this device, past onboarding. */
    private fun signedIn(phone: String) {
        StubServers.start()
        PlatformStub.account(phone)
        kv.putBoolean("onboarding_done", true)
        kv.putString("platform_token", PlatformStub.tokenFor(phone))
    }

    /**
     * What a successful trial start stores, and the signed-in account verified on the platform.
     * Written once the Panel is open: a voice screen started behind the trial starts its wake-word
     * standby, which outlives the test.
     */
    private fun behindTheGates() {
        container.aiService.saveTrial(TrialInfo("trial-tk", System.currentTimeMillis() + 3 * 86_400_000L, emptyMap()))
        PlatformStub.accounts.values.forEach { it.verified = true }
    }

    private fun openPanel(plugin: String) {
        rule.onNodeWithText("插件").performClick()
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasText("插件市场")).fetchSemanticsNodes().isNotEmpty() && rule.onAllNodes(hasScrollAction()).fetchSemanticsNodes().size == 1 &&
                rule.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(plugin))
    }

    private fun tools() = container.agentController.toolSpecs().map { it.function.name }

    private fun switchOf(plugin: String): SemanticsNodeInteraction = rule.onNode(isToggleable() and hasAnyAncestor(hasText(plugin)))

    @Test
    fun thePanelListsThePlatformsPluginsAndEnablesOnlyBehindTheTrial() {
        signedIn("13800000171")
        ActivityScenario.launch(MainActivity::class.java).use {
            openPanel("天气")
            // The stand-in's list (stubs/server/data/plugins.json), grouped by category.
            listOf("天气", "音乐", "联网搜索", "手机操控", "超级大脑", "米家", "AI 伴侣皮肤").forEach {
                rule.onNode(hasScrollAction()).performScrollToNode(hasText(it))
            }

            // No trial: refused, and the settings tab (where the trial starts) opens.
            rule.onNode(hasScrollAction()).performScrollToNode(hasText("情感大脑"))
            switchOf("情感大脑").performClick()
            rule.waitForIdle()
            assertEquals("请先到设置开启试用", ShadowToast.getTextOfLatestToast())
            rule.onNodeWithText("试用与授权").assertExists()
            assertFalse(container.isInstalled("emotion-core"))

        }

        ActivityScenario.launch(MainActivity::class.java).use {
            openPanel("情感大脑")
            behindTheGates()
            switchOf("情感大脑").performClick()
            rule.waitUntil(5_000) { container.isInstalled("emotion-core") }
            switchOf("情感大脑").assertIsOn()
            assertTrue("emotion-core" in container.aiService.loadSettings().pluginIds)

            // Disabled again by its switch.
            switchOf("情感大脑").performClick()
            rule.waitForIdle()
            switchOf("情感大脑").assertIsOff()
            assertFalse(container.isInstalled("emotion-core"))
            assertFalse("emotion-core" in container.aiService.loadSettings().pluginIds)
        }
    }

    @Test
    fun miHomeIsConfiguredBoundAndUninstalled() {
        val phone = "13800000172"
        signedIn(phone)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Off while not installed; switched on (behind the gates) it is installed.
            openPanel("米家")
            behindTheGates()
            switchOf("米家").assertIsOff().performClick()
            rule.waitUntil(5_000) { container.audioPlayer.installed.containsKey("mihome") }
            rule.onNode(hasText("设置") and hasAnyAncestor(hasText("米家"))).performClick()
            rule.onNodeWithText("房间").assertExists()

            // The binding page opens with the platform's pairing code.
            rule.onNodeWithText("绑定米家账号").performClick()
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("已打开米家绑定页，完成扫码后回来检查状态")).fetchSemanticsNodes().isNotEmpty() }
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://helio.example/mijia-bind.html?code=" + phone.takeLast(6).reversed(), opened.dataString)

            // Scanned on the platform's side: the status check shows the bound gateway.
            PlatformStub.account(phone).gatewayBound = true
            rule.onNodeWithText("刷新状态").performClick()
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("已绑定，你的设备数量：1")).fetchSemanticsNodes().isNotEmpty() }

            rule.onNodeWithText("保存").performClick()
            // Saved with the item's default for the untouched field.
            rule.waitUntil(5_000) { container.aiService.fetchPluginConfig("mihome")["room"] == "客厅" }
            assertEquals("客厅", container.audioPlayer.configs["mihome"]?.get("room"))

            rule.onNode(hasText("卸载") and hasAnyAncestor(hasText("米家"))).performClick()
            // The uninstall runs on the container's scope; dropping the id from the enabled list is its last step.
            rule.waitUntil(5_000) { "mihome" !in container.aiService.loadSettings().pluginIds }
            switchOf("米家").assertIsOff()
            assertTrue(container.aiService.fetchPluginConfig("mihome").isEmpty())
            assertFalse(container.audioPlayer.installed.containsKey("mihome"))
            assertTrue(container.audioPlayer.configs["mihome"] == null)
        }
    }

    @Test
    fun installedPluginsAreInstalledAgainAfterARestart() {
        signedIn("13800000173")
        ActivityScenario.launch(MainActivity::class.java).use {
            openPanel("超级大脑")
            behindTheGates()
            switchOf("超级大脑").performClick()
            rule.waitUntil(15_000) { container.isInstalled("brain-evolver") && "get_weather" in tools() }
            // The 2D avatar switched on in the market shows on the voice screen at once.
            rule.onNode(hasScrollAction()).performScrollToNode(hasText("2D 数字人"))
            switchOf("2D 数字人").performClick()
            rule.waitUntil(5_000) { container.avatarEnabled.value }
        }
        // A new process over the same app data: a new container over the same stores.
        app.onTerminate()
        app.onCreate()
        rule.waitUntil(15_000) { tools().containsAll(listOf("get_weather", "music_search", "video_search", "web_search", "hotspot")) }
        assertTrue(container.isInstalled("brain-evolver"))
        assertTrue(container.avatarEnabled.value && container.avatarModel.value.endsWith("/live2d/index.html"))
    }

    @Test
    fun enabledPluginsOutsideTheModuleListReadOnInAReopenedMarket() {
        signedIn("13800000176")
        ActivityScenario.launch(MainActivity::class.java).use {
            openPanel("2D 数字人")
            behindTheGates()
            switchOf("2D 数字人").performClick()
            rule.waitUntil(5_000) { container.avatarEnabled.value }
            rule.onNodeWithText("对话").performClick()
            openPanel("2D 数字人")
            switchOf("2D 数字人").assertIsOn()
            rule.onNode(hasText("卸载") and hasAnyAncestor(hasText("2D 数字人"))).assertExists()
            // One tap turns it off and hides the avatar.
            switchOf("2D 数字人").performClick()
            rule.waitUntil(5_000) { !container.avatarEnabled.value }
            switchOf("2D 数字人").assertIsOff()
        }
    }

    @Test
    fun anUninstalledOrDisabledPluginLosesItsToolsAndItsSwitch() {
        signedIn("13800000174")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(15_000) { "get_weather" in tools() }
            openPanel("天气")
            rule.onNode(hasText("卸载") and hasAnyAncestor(hasText("天气"))).performClick()
            rule.onNode(hasScrollAction()).performScrollToNode(hasText("音乐"))
            switchOf("音乐").performClick()
            rule.waitUntil(5_000) { "get_weather" !in tools() && "music_search" !in tools() }
            // Read again from the stores, both switches show off.
            rule.onNodeWithText("刷新").performClick()
            switchOf("音乐").assertIsOff()
            rule.onNode(hasScrollAction()).performScrollToNode(hasText("天气"))
            switchOf("天气").assertIsOff()
        }
    }

    @Test
    fun theSuperBrainsSettingsOpenItsBackupPage() {
        signedIn("13800000175")
        ActivityScenario.launch(MainActivity::class.java).use {
            openPanel("超级大脑")
            behindTheGates()
            switchOf("超级大脑").performClick()
            rule.waitUntil(5_000) { container.isInstalled("brain-evolver") }
            rule.onNode(hasText("设置") and hasAnyAncestor(hasText("超级大脑"))).performClick()
            rule.onNodeWithText("📤 导出备份").assertExists()
        }
    }
}
