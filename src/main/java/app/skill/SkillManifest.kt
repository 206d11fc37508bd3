/*
 * Immutable skill description; maxAssetBytes defaults to 64 × 1024 × 1024 = 67,108,864 bytes, and
 * only id, name, description and category lack defaults.
 */
package app.skill

data class SkillManifest(
    val id: String,
    val name: String,
    val description: String,
    val version: String = "1.0.0",
    val author: String = "TorlaNo 官方",
    val category: String,
    val permissions: List<String> = emptyList(),
    val config: List<SkillConfigItem> = emptyList(),
    val price: Double = 0.0,
    val assetsUrl: String = "",
    val code: String = "",
    val routingKeywords: List<String> = emptyList(),
    val maxAssetBytes: Long = 64L * 1024 * 1024
)
