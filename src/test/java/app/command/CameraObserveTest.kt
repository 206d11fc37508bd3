package app.command

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import api.LlmClient2
import app.assistant.PhotoCaptureManager
import app.store.KeyValueStore
import com.sun.net.httpserver.HttpServer
import config.ConfigStore
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vision.VisionModel

@RunWith(RobolectricTestRunner::class)
class CameraObserveTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun photoGoesToTheVisionModelAndItsDescriptionComesBack() {
        var sent = ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/chat/completions") { ex ->
            sent = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val out = """{"choices":[{"message":{"role":"assistant","content":"一只猫在桌上"}}]}""".toByteArray()
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        server.start()
        try {
            val store = KeyValueStore(context)
            store.set("vision_base_url", "http://127.0.0.1:${server.address.port}/v1")
            store.set("vision_model", "vision-test")
            store.set("vision_api_key", "k")
            val router = CommandRouter(context, ConfigStore(store), VisionModel(LlmClient2()), { null }, null, null, null, null)
            val photo = File(context.cacheDir, "shot.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }

            val res = runBlocking(Dispatchers.IO) {
                val call = async { router.execute("camera.observe", linkedMapOf("lens" to "front")) }
                // the camera screen serves the pending request with the taken photo
                while (PhotoCaptureManager.currentRequest.get() == null) delay(10)
                assertEquals("front", PhotoCaptureManager.currentRequest.get()!!.first)
                PhotoCaptureManager.currentRequest.get()!!.second.complete(photo)
                JSONObject(call.await())
            }
            assertEquals("一只猫在桌上", res.getString("result"))
            assertTrue(sent.contains("data:image/jpeg;base64,AQID") && sent.contains("\"model\":\"vision-test\""))
        } finally {
            server.stop(0)
        }
    }
}
