/*
 * Writes trimmed copies of the three vision fields to the repository's store under fixed keys,
 * then reports a fixed confirmation message.
 */
package app.settings

class SaveVisionConfig(
    private val configRepository: app.config.PluginRepository,
    private val onSaved: (String) -> Unit,
    private val keyState: androidx.compose.runtime.MutableState<String>,
    private val modelState: androidx.compose.runtime.MutableState<String>,
    private val baseUrlState: androidx.compose.runtime.MutableState<String>,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // Trimming stores " sk-1 " as "sk-1"; a blank field is written as an empty string, not
        // skipped.
        configRepository.store.putString("vision_api_key", keyState.value.trim())
        configRepository.store.putString("vision_model", modelState.value.trim())
        configRepository.store.putString("vision_base_url", baseUrlState.value.trim())
        // onSaved runs only after all three puts have returned.
        onSaved("视觉服务配置已保存")
    }
}
