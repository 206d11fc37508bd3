/*
 * Drives two capability paths of the running app under Robolectric against local stub servers. The
 * first is a camera.observe command whose photo comes back through MainActivity's system-camera
 * request and then goes to the vision model. The second is an agent turn whose typed input
 * triggers a memory capability. setUp must run before each test: it starts the stubs, marks
 * onboarding done, points both the chat and vision endpoints at the local base URL and mutes
 * speech. The camera test checks the reply and the request the LLM stub recorded, while the turn
 * test polls the shared chat store until the agent is idle.
 */
package app.command

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torlano.app.MainActivity
import com.torlano.app.WaspApplication
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.LlmStub
import stubs.StubServers

/** Host capabilities from the start: the camera through MainActivity, and an agent turn that makes a document. */
@RunWith(RobolectricTestRunner::class)
class CapabilityTurnTest {
    /**
     * An empty Compose rule is used because ActivityScenario launches the activity; the camera
     * test advances this rule's mainClock by hand, alongside the main looper.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: WaspApplication = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        StubServers.start()
        app.container.sessionStore.apply {
            putBoolean("onboarding_done", true)
            // The chat and vision settings both point at the same local /v1 endpoint, so every
            // model request in these tests lands in LlmStub, where the camera test reads it back.
            put("provider", "deepseek"); put("api_key", "sk-local"); put("base_url", StubServers.localBaseUrl + "/v1")
            put("vision_api_key", "sk-local"); put("vision_model", "vision-stub"); put("vision_base_url", StubServers.localBaseUrl + "/v1")
        }
        // Speech is muted so the turns produce only text, which is all the assertions read.
        app.container.speechMuted.value = true
    }

    @Test
    fun cameraObserveTakesAPhotoAndTheVisionModelDescribesIt() {
        // Both permissions are granted before launch, so MainActivity can start the camera and the
        // microphone without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val photo = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
            val result = runBlocking {
                // The command runs on the IO dispatcher so this thread stays free to drive the
                // activity; execute suspends until the photo result is delivered.
                val call = async(Dispatchers.IO) { app.container.commandRouter.execute("camera.observe", linkedMapOf("prompt" to "这是什么")) }
                // MainActivity's capture loop starts the system camera; the camera writes its photo and returns.
                scenario.onActivity { activity ->
                    var capture: Intent? = null
                    // Polls up to 20 times, advancing both the Compose clock and the main looper
                    // by 500 ms each round, which gives the capture request up to 10 seconds of
                    // virtual time to appear; rounds after it is found do nothing.
                    repeat(20) {
                        if (capture == null) {
                            rule.mainClock.advanceTimeBy(500)
                            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                            capture = shadowOf(activity).nextStartedActivityForResult?.intent
                        }
                    }
                    // If no capture was started in those 20 rounds, capture is still null and the
                    // !! fails the test here.
                    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture!!.action)
                    // The photo is written to cacheDir/camera/eye_pending.jpg before the result is
                    // returned, as a camera app would, because the bytes sent to the model are
                    // later compared with this file's content.
                    File(app.cacheDir, "camera/eye_pending.jpg").writeBytes(photo)
                    shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, Intent())
                }
                call.await()
            }
            val res = JSONObject(result)
            assertTrue(res.toString(), res.getBoolean("ok"))
            // Only the first 9 characters are compared, so the stub's wording after the image
            // marker does not matter.
            assertEquals("你说的是「[图片 ", res.getString("result").take(9))
            // The last request the LLM stub recorded must be the vision call: its first message's
            // content is a list holding an image_url part followed by the prompt text.
            val content = LlmStub.requests.last()["messages"]!!.jsonArray[0].jsonObject["content"]!!.jsonArray
            // The photo must reach the model as a data URL of the base64 of its exact bytes;
            // NO_WRAP keeps line breaks out of the URL.
            assertEquals("data:image/jpeg;base64," + Base64.encodeToString(photo, Base64.NO_WRAP),
                content[0].jsonObject["image_url"]!!.jsonObject["url"]!!.jsonPrimitive.content)
            assertEquals("这是什么", content[1].jsonObject["text"]!!.jsonPrimitive.content)
        }
    }

    @Test
    fun aTurnThatCallsACapabilityShowsItsResult() {
        val agent = app.container.agentController
        // The turn's completion is not awaited here; the loop below waits for it by polling the
        // agent's state.
        runBlocking { agent.sendInput("帮我 remember text=我喜欢喝乌龙茶") }
        val end = System.currentTimeMillis() + 15_000
        // Polls every 20 ms for up to 15 seconds until the agent is no longer busy and the store
        // holds at least two messages; on timeout the assertions below report whatever is there.
        while (System.currentTimeMillis() < end && (agent.state.value.busy || agent.chat.store.messages.value.size < 2)) Thread.sleep(20)

        val reply = agent.chat.store.messages.value.last().content
        assertTrue(reply, reply.startsWith("结果："))
        // The fact must also be in the behavior tracker's memories, which shows the capability ran
        // rather than the reply just echoing the text.
        assertTrue(runBlocking { app.container.behaviorTracker.loadMemories() }.any { it.text.contains("我喜欢喝乌龙茶") })
        // The agent is shut down so its work does not outlive the test.
        agent.shutdown()
    }
}
