/*
 * Pushes the current enabled flag, endpoint and API key into CompanionManager.updateProfile, then
 * reports a message through onSaved.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.companion.CompanionManager
import kotlinx.coroutines.CoroutineScope

/**
 * ============================================================================
 * 皮肤配置持久化协程体
 * ============================================================================
 */
class AiKeySaver(private val repository: CompanionManager,
                 private val onSaved: (String) -> Unit,
                 private val enabled: MutableState<Boolean>,
                 private val endpoint: MutableState<String>,
                 private val apiKey: MutableState<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Values are read when invoke runs, not when the saver is built, so edits made to the
        // states after construction are included.
        repository.updateProfile(this.enabled.value, this.endpoint.value, this.apiKey.value)
        onSaved("AI 伴侣皮肤已保存")
    }
}
