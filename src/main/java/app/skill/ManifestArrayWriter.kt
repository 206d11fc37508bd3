/*
 * Writes one of a manifest's list fields into a kotlinx JSON array builder, chosen by an integer
 * kind; SkillManifestJson.toJson calls it once for each array field.
 */
package app.skill

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

// 将 manifest 的数组字段写入 JSON 数组（permissions / config / routingKeywords）
class ManifestArrayWriter(
    private val manifest: SkillManifest,
    private val kind: Int
) : kotlin.Function1<kotlinx.serialization.json.JsonArrayBuilder, Unit> {

    /**
     * Kind 0 writes permissions and 1 writes config; every other value, including the 2 that
     * toJson passes, falls through to routingKeywords. Each config item becomes an object whose
     * defaultValue is written under the key "default".
     */
    override fun invoke(builder: kotlinx.serialization.json.JsonArrayBuilder) {
        when (kind) {
            0 -> for (p in manifest.permissions) builder.add(JsonPrimitive(p))
            1 -> for (c in manifest.config) {
                builder.add(
                    buildJsonObject {
                        put("key", c.key)
                        put("label", c.label)
                        put("type", c.type)
                        put("default", c.defaultValue)
                        putJsonArray("options") {
                            for (option in c.options) {
                                add(JsonPrimitive(option))
                            }
                        }
                    }
                )
            }
            else -> for (kw in manifest.routingKeywords) builder.add(JsonPrimitive(kw))
        }
    }
}
