/*
 * Checks the phone commands against the accessibility service under Robolectric. With the service
 * connected, a click_text call sent through BridgeClient finds a node by its text and dispatches a
 * tap at the node's centre. Without the service, both phone.click_text and phone.control return
 * errors. The router's executor lambda calls PhoneExecutor.fromAccessibilityService() only when a
 * command runs, so a service connected inside a test is picked up; unbind destroys any created
 * service after each test.
 */
package app.command

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.core.app.ApplicationProvider
import app.assistant.BridgeClient
import api.LlmClient2
import com.torlano.app.platform.android.TorlaNoAccessibilityService
import control.PhoneExecutor
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class PhoneControlTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The executor lookup is deferred until a command runs, which is after connect() has set up
     * the service.
     */
    private val router = CommandRouter(context, null, null, { PhoneExecutor.fromAccessibilityService() }, null, null, null, null)
    private var service: ServiceController<TorlaNoAccessibilityService>? = null

    @After
    fun unbind() {
        // The service is destroyed after each test so a connected instance does not carry over to
        // the next one.
        service?.destroy()
    }

    /** Creates the service and connects it as the system does once the user enables it. */
    private fun connect(): TorlaNoAccessibilityService {
        val controller = Robolectric.buildService(TorlaNoAccessibilityService::class.java).create()
        service = controller
        // onServiceConnected is protected in AccessibilityService, so it is invoked by reflection,
        // as the system would call it once the service is enabled.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }
            .invoke(controller.get())
        return controller.get()
    }

    @Test
    fun clickTextTapsTheCentreOfTheNodeWithThatText() {
        val svc = connect()
        val root = AccessibilityNodeInfo.obtain()
        // This child has text but is not marked clickable; the clickable one spans 200..400
        // horizontally and 400..500 vertically.
        val other = AccessibilityNodeInfo.obtain().apply { text = "取消"; setBoundsInScreen(Rect(0, 0, 100, 50)) }
        val ok = AccessibilityNodeInfo.obtain().apply { text = "确定"; isClickable = true; setBoundsInScreen(Rect(200, 400, 400, 500)) }
        shadowOf(root).addChild(other)
        shadowOf(root).addChild(ok)
        shadowOf(svc).setRootInActiveWindow(root)
        // Gesture dispatch has to be allowed, or the service could not perform the tap.
        shadowOf(svc).setCanDispatchGestures(true)

        // the agent's phone_control tool call, through the bridge
        val bridge = BridgeClient(LlmClient2()) { router }
        val reply = runBlocking { bridge.send(buildJsonObject { put("action", "click_text"); put("text", "确定") }) }

        assertEquals("已点击「确定」", JSONObject(reply!!).getString("result"))
        val stroke = shadowOf(svc).gesturesDispatched.single().description().getStroke(0)
        val at = android.graphics.RectF().also { stroke.path.computeBounds(it, true) }
        // The tap path's bounds start at the clickable node's centre: x = (200+400)/2 = 300 and y
        // = (400+500)/2 = 450.
        assertEquals(listOf(300f, 450f), listOf(at.left, at.top))

        val missing = JSONObject(runBlocking { bridge.send(buildJsonObject { put("action", "click_text"); put("text", "没有") })!! })
        // Text that matches no clickable node produces an error field naming that text instead of
        // a tap.
        assertEquals("未找到可点击的「没有」", missing.getString("error"))
    }

    @Test
    fun withoutTheServiceTheCommandsRefuse() {
        // No connect() is called here, so the command must fail with ok false.
        val res = JSONObject(runBlocking { router.execute("phone.click_text", linkedMapOf("text" to "确定")) })
        assertFalse(res.getBoolean("ok"))
        assertEquals("无障碍服务未开启，请到系统设置开启 TorlaNo 无障碍服务", res.getString("error"))
        val ctl = JSONObject(runBlocking { router.execute("phone.control", linkedMapOf("action" to "open_app", "text" to "微信")) })
        // phone.control names a second possible executor besides the accessibility service, so its
        // message differs from click_text's.
        assertEquals("手机操控执行器未就绪，请先启动 Shizuku 或开启 TorlaNo 无障碍服务", ctl.getString("error"))
        assertTrue(TorlaNoAccessibilityService.instance == null)
    }
}
