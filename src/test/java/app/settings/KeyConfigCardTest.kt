/*
 * Composes KeyConfigCard on its own with states the test owns, types into its four fields and
 * presses 保存. It then empties the states and feeds the card the config reloaded from
 * PluginRepository, and checks the card fills every field back. The states are fields so the test
 * can read and reset them outside composition, and the repository writes to the application's
 * KeyValueStore.
 */
package app.settings

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.config.PluginRepository
import app.store.KeyValueStore
import config.EngineConfig
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The model key card: what its Save stores is what a new card shows again. */
@RunWith(RobolectricTestRunner::class)
class KeyConfigCardTest {
    /**
     * Unlike the activity tests, this rule hosts the content itself, so no activity is launched.
     */
    @get:Rule val rule = createComposeRule()

    private val repo = PluginRepository(KeyValueStore(ApplicationProvider.getApplicationContext<Context>()))
    private val provider = mutableStateOf("")
    private val key = mutableStateOf("")
    private val baseUrl = mutableStateOf("")
    private val model = mutableStateOf("")
    private val config = mutableStateOf<EngineConfig?>(null)
    private val message = mutableStateOf("")

    @Test
    fun savesTheFieldsAndShowsThemAgain() {
        rule.setContent {
            val scope = rememberCoroutineScope()
            // KeyConfigCard returns a Column-scoped composable, which is called here with the
            // Column's scope.
            Column { KeyConfigCard(scope, repo, { message.value = it }, config, provider, key, baseUrl, model, mutableStateOf(true))(this) }
        }
        rule.onNodeWithText("服务商").performTextInput("qwen")
        rule.onNodeWithText("API Key").performTextInput("sk-card-7890")
        rule.onNodeWithText("Base URL").performTextInput("http://127.0.0.1:9/v1")
        rule.onNodeWithText("模型").performTextInput("qwen-max")
        rule.onNodeWithText("保存").performClick()
        // Lets the save launched in the card's coroutine scope finish before the message is read.
        rule.waitForIdle()
        assertEquals("模型配置已保存", message.value)

        // Empty fields, then the stored config arrives (as the settings screen loads it).
        provider.value = ""; key.value = ""; baseUrl.value = ""; model.value = ""
        // Setting config is what makes the card refill its fields; waitForIdle lets that run
        // before the assertions.
        config.value = repo.loadSettings()
        rule.waitForIdle()
        assertEquals("qwen", provider.value)
        assertEquals("sk-card-7890", key.value)
        assertEquals("http://127.0.0.1:9/v1", baseUrl.value)
        assertEquals("qwen-max", model.value)
    }
}
