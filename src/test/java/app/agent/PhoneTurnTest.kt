/*
 * Drives whole phone-tool turns through the app's container. setUp starts the shared local
 * servers, points the session store at them, mutes speech and binds the accessibility service by
 * reflection. Each test sends text naming a tool, waits in turn for the chat's final assistant
 * message, and checks the reply together with what Robolectric recorded, such as started
 * activities. tearDown shuts down the agent controller and destroys the service, and the next
 * setUp binds a new one.
 */
package app.agent

import android.Manifest
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.net.Uri
import android.os.IBinder
import android.os.Looper
import android.provider.ContactsContract
import androidx.test.core.app.ApplicationProvider
import com.torlano.app.WaspApplication
import com.torlano.app.platform.android.TorlaNoAccessibilityService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.StubServers

/**
 * A user turn from the start (the app's container): the LLM stand-in answers with a phone tool call,
 * which runs through the bridge, CommandRouter and the bound accessibility service; its result
 * reaches the chat.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneTurnTest {
    /**
     * The application object gives access to the container holding the session store, agent
     * controller and speech mute flag.
     */
    private val app: WaspApplication = ApplicationProvider.getApplicationContext()
    /**
     * Kept so tearDown can destroy the service created in setUp.
     */
    private var service: ServiceController<TorlaNoAccessibilityService>? = null

    @Before
    fun setUp() {
        StubServers.start()
        app.container.sessionStore.apply {
            // Provider, key and base URL together send the agent's LLM calls to the local server's
            // "/v1" path.
            put("provider", "deepseek"); put("api_key", "sk-local"); put("base_url", StubServers.localBaseUrl + "/v1")
        }
        app.container.speechMuted.value = true
        // The system binds the enabled service: onBind, then the client's init with its connection.
        val intent = Intent("android.accessibilityservice.AccessibilityService")
        val controller = Robolectric.buildService(TorlaNoAccessibilityService::class.java, intent).create()
        service = controller
        // onBind returns the client binder; the accessibility-service interfaces are looked up by
        // class name and called through reflection.
        val binder = controller.get().onBind(intent)!!
        val client = Class.forName("android.accessibilityservice.IAccessibilityServiceClient\$Stub")
            .getMethod("asInterface", IBinder::class.java).invoke(null, binder)
        val connectionType = Class.forName("android.accessibilityservice.IAccessibilityServiceConnection")
        // A dynamic proxy implements the connection interface: methods returning boolean, int or
        // long give false, 0 or 0L and all others null, so a primitive return is never unboxed
        // from null.
        val connection = java.lang.reflect.Proxy.newProxyInstance(connectionType.classLoader, arrayOf(connectionType)) { _, m, _ ->
            when (m.returnType) { java.lang.Boolean.TYPE -> false; Integer.TYPE -> 0; java.lang.Long.TYPE -> 0L; else -> null }
        }
        // init hands the proxy connection to the service client; idling the main looper then runs
        // the work that init posted so the service can become active.
        client.javaClass.getMethod("init", connectionType, Integer.TYPE, IBinder::class.java).invoke(client, connection, 1, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        app.container.agentController.shutdown()
        service?.destroy()
    }

    /** Sends [text] as a user turn and returns the reply shown in the chat once the turn ends. */
    private fun turn(text: String): String {
        // This is the same controller instance that tearDown shuts down.
        val agent = app.container.agentController
        runBlocking { agent.sendInput(text) }
        // Polls for up to 15 seconds, idling the main looper each round so work posted to it, such
        // as activity starts, runs on this thread.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val last = agent.chat.store.messages.value.lastOrNull()
            // Done means not busy and the last message is a finished, non-empty assistant message;
            // an empty or still-streaming one keeps the loop going.
            if (!agent.state.value.busy && last != null && last.role.name == "ASSISTANT" && !last.streaming && last.content.isNotEmpty()) {
                return last.content
            }
            Thread.sleep(20)
        }
        // Reaching the deadline fails the test with an exception.
        error("the turn did not end")
    }

    @Test
    fun openAppLaunchesTheAppsIntent() {
        // Confirms that the reflective binding in setUp activated the service.
        assertTrue(TorlaNoAccessibilityService.instance!!.isActive())
        val calc = ComponentName("com.example.calc", "com.example.calc.Main")
        // The package manager gets a launcher activity for a made-up package, labelled on the next
        // line, so the app can be found by that label.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(calc)
            addIntentFilterForActivity(calc, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        shadowOf(app.packageManager).getInternalMutablePackageInfo("com.example.calc").applicationInfo!!.nonLocalizedLabel = "计算器"

        val reply = turn("open_app 计算器")

        val started = shadowOf(app).nextStartedActivity
        // The started intent may name the app through its component or only through its package,
        // so either is accepted.
        assertEquals("com.example.calc", started.component?.packageName ?: started.`package`)
        assertTrue(reply, reply.startsWith("结果：") && reply.contains("已打开 计算器"))
    }

    @Test
    fun callContactResolvesTheContactAndDials() {
        // Both permissions are granted so the contact lookup and the direct call are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE)
        // Registers Contacts under the contacts authority so contact queries reach it.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)

        val reply = turn("call_contact 张三")

        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // The number from Contacts reaches the dial URI with its dash and space removed.
        assertEquals("tel:13800000000", call.data.toString())
        assertTrue(reply, reply.contains("正在拨打 13800000000"))
    }

    @Test
    fun listAppsAndOpenUrlReportTheServicesAnswers() {
        // list_apps is checked only for its ok flag.
        assertTrue(turn("list_apps").contains("\"ok\":true"))
        // The service opens no URL (its openUrl answers 不支持): the refusal reaches the chat.
        assertEquals("结果：{\"ok\":false,\"error\":\"不支持\"}", turn("open_url https://example.org"))
    }

    /** The phone's contacts: one person with one number. */
    class Contacts : ContentProvider() {
        /**
         * Returning true marks the provider as loaded.
         */
        override fun onCreate() = true
        /**
         * Any query returns one row: the phone-number column gets the number and every other
         * requested column gets the name; projection must be non-null or the row cannot be built.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(projection).apply {
                addRow(projection!!.map { if (it == ContactsContract.CommonDataKinds.Phone.NUMBER) "138-0000 0000" else "张三" })
            }
        /**
         * The remaining operations do nothing and return null or 0.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
