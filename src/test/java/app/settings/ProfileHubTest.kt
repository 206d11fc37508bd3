/*
 * Launches MainActivity past onboarding with a PlatformStub account signed in through its stored
 * token, then works the profile hub by its visible labels. It checks what the platform stub and
 * the session store end up holding. openProfile goes to 我的, waits for GATEWAY and can open one
 * entry, and waitForText polls for a substring. The tests cover each entry's content, placing an
 * unpaid plan order, a purchase whose status is polled on a TestScope clock until paid, an
 * exchange above the balance, and the support chat, sync and logout.
 */
package app.settings

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.member.KeyInfo
import com.torlano.app.MainActivity
import com.torlano.app.WaspApplication
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PlatformStub
import stubs.StubServers

/** The profile hub (我的) from the start, signed in to the platform stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class ProfileHubTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<WaspApplication>()
    /**
     * A getter, so the container is read from the application each time it is used.
     */
    private val container get() = app.container

    @Before fun setUp() {
        StubServers.start()
        // Skips the wizard so MainActivity opens on the shell.
        container.sessionStore.putBoolean("onboarding_done", true)
    }

    /** Signs in as the platform stored it after a successful login. */
    private fun signIn(phone: String) = PlatformStub.account(phone).also {
        container.sessionStore.putString("platform_token", PlatformStub.tokenFor(phone))
    }

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun openProfile(entry: String? = null) {
        rule.onNodeWithText("我的").performClick()
        waitForText("GATEWAY")
        // Entry labels can match more than one node; the last one is scrolled to and opened.
        if (entry != null) rule.onAllNodesWithText(entry).onLast().performScrollTo().performClick()
    }

    @Test
    fun everyTabOpensWithThePlatformsData() {
        // Verified status, balance and coins are set so each tab has data to show.
        signIn("13800001400").apply { verified = true; balance = 12.0; beeCoins = 34.0 }
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            openProfile()
            // Waits until the account's data has reached the hub before any entry is opened.
            waitForText("用户1400")
            // Each pair is an entry label and a text that its page must show.
            for ((entry, shown) in listOf(
                "实名认证" to "已认证", "会员订阅" to "已认证", "充值" to "34 枚", "延长订阅" to "INV1400",
                "设置" to "试用与授权", "平台互通" to "平台数据",
            )) {
                rule.onAllNodesWithText(entry).onLast().performScrollTo().performClick()
                waitForText(shown)
                // Back returns to the hub, and waiting for GATEWAY makes sure the next entry is
                // clicked on the hub's home.
                sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                waitForText("GATEWAY")
            }
        }
    }

    @Test
    fun aPlanOrderIsPlacedAndShowsUnpaid() {
        signIn("13800001401").verified = true
        // Snapshot of the existing order ids, so the set difference below yields the new order,
        // and single() fails unless exactly one order was placed.
        val before = PlatformStub.orders.keys.toSet()
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile("会员订阅")
            waitForText("创始会员")
            rule.onNodeWithText("创始会员").performScrollTo().performClick()
            rule.onNodeWithText("开通创始会员 · ¥999").performScrollTo().performClick()
            rule.onNodeWithText("支付宝").performClick()
            rule.onNodeWithText("确认支付").performClick()
            waitForText("已打开支付宝，请完成支付")
            val order = (PlatformStub.orders.keys - before).single()
            assertEquals("unpaid", PlatformStub.orders[order])
            // The payment page URL goes out as an Intent, which the application's shadow records.
            assertEquals("https://acme.example/pay/$order", shadowOf(app).nextStartedActivity.dataString)
        }
    }

    @Test
    fun aPlanPurchasePollsUntilPaidThenShowsSuccessOnceAndTheHubShowsThePaidTier() {
        signIn("13800001402").verified = true
        // fetchMember suspends, so it runs in runBlocking, and its result is passed to the action.
        val member = runBlocking { container.memberRepository.fetchMember(container) }
        // The action's delays run only when this scope's scheduler is advanced.
        val scope = TestScope()
        val messages = mutableListOf<String>()
        // Counts calls to the success callback, so a second grant would show as 2.
        var done = 0
        val sheetOpen = mutableStateOf(true)
        val activating = mutableStateOf(false)
        val before = PlatformStub.orders.keys.toSet()
        // The plan dialog's 确认支付 (PaymentCardRenderer) with VIP and WeChat chosen.
        MembershipGateAction(
            mutableStateOf(KeyInfo.Vip), sheetOpen, activating, mutableStateOf("wechat"), app, { done++ },
            container, { m: String -> messages += m }, scope, member, container.memberRepository,
        ).invoke()
        // The app's 3 s poll interval runs on the test's clock; the platform calls take real time.
        fun pump(until: () -> Boolean) {
            // Each round advances one 3 s poll interval, runs the due tasks and checks the
            // condition, then sleeps 5 ms so the real platform calls can finish; 2000 rounds
            // without success fail with the collected messages.
            repeat(2000) {
                scope.testScheduler.advanceTimeBy(3_000)
                scope.testScheduler.runCurrent()
                if (until()) return
                Thread.sleep(5)
            }
            fail("timed out; messages: $messages")
        }
        pump { "已唤起微信，请完成支付" in messages }
        val order = (PlatformStub.orders.keys - before).single()
        // Three status checks while unpaid show that polling keeps going.
        pump { (PlatformStub.statusChecks[order] ?: 0) >= 3 }
        // Unpaid: still polling, nothing granted.
        assertEquals("unpaid", PlatformStub.orders[order])
        assertTrue(activating.value)
        assertEquals(0, done)
        assertFalse(messages.any { it.startsWith("支付成功") })
        // The tier is read back from the platform and is still Free.
        assertEquals(KeyInfo.Free, runBlocking { container.memberRepository.fetchMember(container) }.tier)

        // Flips the order to paid, which the next poll should see.
        PlatformStub.markPaid(order)
        pump { "支付成功，订阅已到账" in messages }
        val checks = PlatformStub.statusChecks[order]
        // Twenty more intervals must add no status checks, so polling stopped after success.
        repeat(20) { scope.testScheduler.advanceTimeBy(3_000); scope.testScheduler.runCurrent(); Thread.sleep(5) }
        assertEquals(checks, PlatformStub.statusChecks[order])
        assertEquals(1, messages.count { it == "支付成功，订阅已到账" })
        assertEquals(1, done)
        assertFalse(activating.value)
        // Success also closes the sheet and clears the activating flag.
        assertFalse(sheetOpen.value)
        // The paid tier reached the account: the hub's home shows it on the account card, the member card and the 会员订阅 entry.
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile()
            // 剩余 365 天 shows the paid tier's remaining days on the hub.
            waitForText("剩余 365 天")
            rule.waitUntil(10_000) { rule.onAllNodesWithText("VIP 会员").fetchSemanticsNodes().size == 3 }
        }
    }

    @Test
    fun anExchangeAboveTheBalanceIsRefused() {
        // A balance of 20 against an exchange of 50 below.
        signIn("13800001403").apply { balance = 20.0; beeCoins = 5.0 }
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile("充值")
            waitForText("¥20")
            rule.onNodeWithText("兑换金额").performScrollTo().performTextInput("50")
            rule.onNodeWithText("兑换蜂币（1:1）").performScrollTo().performClick()
            waitForText("蜂能余额不足，请先充值")
            // Neither the coins nor the balance change after the refusal.
            assertEquals(5.0, runBlocking { container.memberRepository.readMember() }.beeCoins, 0.0)
            assertEquals(20.0, runBlocking { container.memberRepository.readMember() }.balance, 0.0)
        }
    }

    @Test
    fun supportChatAndSyncAnswerAndLogoutClearsTheToken() {
        signIn("13800001404")
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile("平台互通")
            waitForText("同步")
            // Two nodes carry this text: the first takes the question and the last is clicked as
            // the send button.
            rule.onAllNodesWithText("发送给蜂蜂")[0].performScrollTo().performTextInput("怎么开发票")
            rule.onAllNodesWithText("发送给蜂蜂").onLast().performScrollTo().performClick()
            // The reply echoes the question that was sent.
            waitForText("客服已收到：怎么开发票")
            rule.onNodeWithText("同步").performScrollTo().performClick()
            waitForText("已同步平台数据")
            rule.onNodeWithText("退出").performScrollTo().performClick()
            waitForText("已退出平台账号")
            // Logout removes the stored platform token.
            assertNull(container.sessionStore.get("platform_token"))
            // With no token, the hub offers the platform login again.
            waitForText("登录平台账号")
        }
    }
}
