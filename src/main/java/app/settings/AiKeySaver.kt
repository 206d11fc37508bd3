package app.settings

import K.Z0_2
import K.d0_2
import app.companion.CompanionManager
import kotlinx.coroutines.CoroutineScope

/**
 * ============================================================================
 * 皮肤配置持久化协程体
 * ============================================================================
 */
class AiKeySaver(private val repository: CompanionManager,
                 private val onSaved: (String) -> Unit,
                 private val enabled: Z0_2,
                 private val endpoint: d0_2,
                 private val apiKey: d0_2) {
    /**
     * Values are read at call time and passed without trimming. onSaved runs only after
     * updateProfile returns.
     */
    suspend fun invoke(scope: CoroutineScope) {
        repository.updateProfile(this.enabled.value as Boolean, this.endpoint.value as String, this.apiKey.value as String)
        onSaved("AI 伴侣皮肤已保存")
    }
}
