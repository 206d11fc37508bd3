/*
 * Calls the settings screen's job classes directly, with no UI composed, against a KeyValueStore
 * on the Robolectric application context, and checks what each one writes and what a fresh reader
 * gets back. The model, voice and vision savers go through PluginRepository, the voice tuning
 * bench goes through the VoiceTuning object and its JSON file, and the proactive contact settings
 * go through CompanionManager. Each test saves with one object and reads back with another: a new
 * repository, SyncFieldsCoroutine, a second manager or applyJson. A mismatch between the names
 * that are written and the names that are read therefore fails.
 */
package app.settings

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import app.companion.CompanionManager
import app.config.PluginRepository
import app.models.VoiceTuning
import app.store.KeyValueStore
import config.EngineConfig
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * One store over the application context, shared by the repositories and managers each test
     * builds.
     */
    private val kv = KeyValueStore(context)

    @Test
    fun modelKeysSavedAreShownAgainByTheCard() = runBlocking {
        val repo = PluginRepository(kv)
        val messages = mutableListOf<String>()
        // Provider and key are padded with spaces; the assertions below expect them stored
        // trimmed.
        AiConfigSaver(repo, { messages += it }, mutableStateOf(" qwen "), mutableStateOf(" sk-model-123456 "),
            mutableStateOf("qwen-plus"), mutableStateOf("http://127.0.0.1:9/v1")).invoke(this)
        assertEquals(listOf("模型配置已保存"), messages)

        // The card loads the stored config and SyncFieldsCoroutine fills its empty fields:
        // 服务商, API Key, Base URL, 模型 (KeyConfigCard's order).
        val config = mutableStateOf<EngineConfig?>(PluginRepository(kv).loadSettings())
        val provider = mutableStateOf("")
        val key = mutableStateOf("")
        val baseUrl = mutableStateOf("")
        val model = mutableStateOf("")
        // SyncFieldsCoroutine takes the states in a different order from KeyConfigCard: base URL,
        // key, model, provider.
        SyncFieldsCoroutine(config, baseUrl, key, model, provider).invoke()
        assertEquals("qwen", provider.value)
        assertEquals("sk-model-123456", key.value)
        assertEquals("http://127.0.0.1:9/v1", baseUrl.value)
        assertEquals("qwen-plus", model.value)
        // The key is also filed under its provider in the apiKeys map.
        assertEquals("sk-model-123456", repo.loadSettings().apiKeys["qwen"])

        // A blank provider falls back to deepseek; a blank base URL keeps the stored one.
        AiConfigSaver(repo, {}, mutableStateOf(" "), mutableStateOf("sk-deep"), mutableStateOf("deepseek-chat"),
            mutableStateOf("")).invoke(this)
        val c = repo.loadSettings()
        assertEquals("deepseek", c.provider)
        // apiKey is the key of the provider now current.
        assertEquals("sk-deep", c.apiKey)
        assertEquals("http://127.0.0.1:9/v1", c.baseUrl)
    }

    @Test
    fun voiceAndVisionKeysAreReadUnderTheNamesTheSaversWrite() = runBlocking {
        val repo = PluginRepository(kv)
        // The voice key is padded, and shown["voice_api_key"] below expects it trimmed.
        SaveVoiceKeysJob(repo, {}, mutableStateOf(" voice-key "), mutableStateOf("volc.seedasr.auc"),
            mutableStateOf("seed-tts-2.0")).invoke(this)
        SaveVisionConfig(repo, {}, mutableStateOf("vision-key"), mutableStateOf("qwen-vl-plus"),
            mutableStateOf("http://127.0.0.1:9/compatible-mode/v1")).invoke(this)
        // decryptedConfig returns the stored values by name, the names the settings screen reads.
        val shown = repo.decryptedConfig()
        assertEquals("voice-key", shown["voice_api_key"])
        assertEquals("volc.seedasr.auc", shown["asr_resource_id"])
        assertEquals("seed-tts-2.0", shown["tts_resource_id"])
        assertEquals("vision-key", shown["vision_api_key"])
        assertEquals("qwen-vl-plus", shown["vision_model"])
        // The TTS key in the loaded settings is the voice key saved above.
        assertEquals("voice-key", repo.loadSettings().ttsApiKey)
    }

    @Test
    fun tuningIsSavedAndRestored() {
        // The app's start binds the tuning file once per process; this test's app has its own files dir.
        VoiceTuning::class.java.getDeclaredField("tuningFile").apply { isAccessible = true }.set(VoiceTuning, null)
        VoiceTuning.load(context)
        val file = File(context.filesDir, "voice_tuning.json")
        VoiceTuning.set("silenceMs", 420f)
        VoiceTuning.set("gateK", 3.5f)
        val status = mutableStateOf<Any?>(null)
        // ResetActions variant 1 is the bench's save button.
        ResetActions(status).invoke()
        // The bench reports 已保存 and writes voice_tuning.json.
        assertEquals("已保存", status.value)
        assertTrue(file.exists())

        // Changes the values in memory only, so restoring from the file has to bring back 420 and
        // 3.5.
        VoiceTuning.set("silenceMs", 900f)
        VoiceTuning.set("gateK", 1.5f)
        VoiceTuning.applyJson(Json.parseToJsonElement(file.readText()).jsonObject)
        assertEquals(420f, VoiceTuning.get("silenceMs"), 0f)
        assertEquals(3.5f, VoiceTuning.get("gateK"), 0.001f)

        // For this assertion to hold, resetToDefaults must also rewrite the saved file: applying
        // it afterwards gives the default for silenceMs, not the 420 saved earlier.
        VoiceTuning.resetToDefaults()
        VoiceTuning.set("silenceMs", 900f)
        VoiceTuning.applyJson(Json.parseToJsonElement(file.readText()).jsonObject)
        assertEquals(VoiceTuning.defaults["silenceMs"]!!, VoiceTuning.get("silenceMs"), 0f)
    }

    @Test
    fun proactiveSettingsPersist() {
        runBlocking {
            // The manager is built over the shared store with its other two arguments null.
            val cm = CompanionManager(kv, null, null)
            cm.loadSettings()
            // The page's states, as it holds them while it follows the manager's flows.
            val on = mutableStateOf(false)
            val hours = mutableStateOf(5)
            val notif = mutableStateOf(true)
            val big = mutableStateOf(false)
            val voice = mutableStateOf(false)
            val messages = mutableListOf<String>()
            // The main switch (ToggleHandler), then the delivery switches (ConfirmHandler 0/1/2:
            // notification, big-screen bubble, voice); each launches its job in this scope.
            ToggleHandler(this, cm, { m: String -> messages += m }, hours, notif, big, voice).invoke(true)
            // The handler only launches a job in this single-threaded runBlocking scope; yield
            // lets it run before the page's state is copied from the manager's flow.
            yield(); on.value = cm.proactiveOn.value
            // Index 0 is the notification switch, turned off here.
            ConfirmHandler(this, cm, on, hours, big, voice, 0).invoke(false)
            yield(); notif.value = cm.proactiveNotif.value
            ConfirmHandler(this, cm, on, hours, notif, voice, 1).invoke(true)
            yield(); big.value = cm.proactiveBig.value
            ConfirmHandler(this, cm, on, hours, notif, big, 2).invoke(true)
            yield()
            // Only the main switch reports a message; the delivery switches report none.
            assertEquals(listOf("已开启主动联系"), messages)
        }
        // A second manager over the same store reads back only what was persisted.
        val again = CompanionManager(kv, null, null)
        runBlocking { again.loadSettings() }
        assertTrue(again.proactiveOn.value)
        // The 5 hours come from the state passed to the handlers, not from a user change.
        assertEquals(5, again.proactiveHours.value)
        assertFalse(again.proactiveNotif.value)
        assertTrue(again.proactiveBig.value)
        assertTrue(again.proactiveVoice.value)
    }
}
