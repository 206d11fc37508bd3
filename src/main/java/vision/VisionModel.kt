package vision

import api.LlmClient2
import config.ConfigStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** 视觉底座：把照片（base64 JPEG）和提示词发给视觉模型的 chat/completions，返回它的描述。 */
class VisionModel(private val httpClient: LlmClient2) {

    suspend fun describe(cfg: ConfigStore.VisionConfig, b64: String, prompt: String): Result<String> {
        if (cfg.baseUrl.isBlank() || cfg.model.isBlank()) return Result.failure(IllegalStateException("视觉服务未配置"))
        val body = buildJsonObject {
            put("model", cfg.model)
            put("stream", false)
            putJsonArray("messages") {
                addJsonObject {
                    put("role", "user")
                    putJsonArray("content") {
                        addJsonObject {
                            put("type", "image_url")
                            putJsonObject("image_url") { put("url", "data:image/jpeg;base64,$b64") }
                        }
                        addJsonObject {
                            put("type", "text")
                            put("text", prompt)
                        }
                    }
                }
            }
        }
        val headers = mapOf("Authorization" to "Bearer ${cfg.apiKey}", "Content-Type" to "application/json")
        return httpClient.post(cfg.baseUrl.trimEnd('/') + "/chat/completions", headers, body.toString()).mapCatching { text ->
            Json.parseToJsonElement(text).jsonObject["choices"]!!.jsonArray[0].jsonObject["message"]!!
                .jsonObject["content"]!!.jsonPrimitive.contentOrNull.orEmpty().trim()
        }
    }
}
