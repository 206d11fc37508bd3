/*
 * Persists the voice API key and the ASR and TTS resource ids from their edit states into the
 * repository's string store, then reports success through onResult.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.config.PluginRepository
import kotlinx.coroutines.CoroutineScope

class SaveVoiceKeysJob(
    private val repository: PluginRepository,
    private val onResult: (String) -> Unit,
    private val voiceKeyState: MutableState<String>,
    private val asrIdState: MutableState<String>,
    private val ttsIdState: MutableState<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Values are trimmed before storing, so a pasted " abc " is saved as "abc".
        repository.store.putString("voice_api_key", voiceKeyState.value.trim())
        repository.store.putString("asr_resource_id", asrIdState.value.trim())
        repository.store.putString("tts_resource_id", ttsIdState.value.trim())
        onResult("语音服务 Key 已保存")
    }
}
